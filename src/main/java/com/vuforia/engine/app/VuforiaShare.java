package com.vuforia.engine.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.List;

/**
 * This class allows you to share file contents externally from within Vuforia Engine or other apps. This is interesting,
 * for instance, when recording video of an AR interaction.
 * Before using it, you need to set up the VuforiaContentProvider in your AndroidManifest.xml:
 *
 *      <provider
 *          android:name="com.vuforia.engine.app.VuforiaContentProvider"
 *          android:authorities="<your package name>.vuforia.share"
 *          android:exported="false"
 *          android:grantUriPermissions="true" />
 */
public final class VuforiaShare {
    static final String TAG = "VuforiaShare";

    /**
     * This method can be used to share a file with other apps, e.g. to quickly upload a video file to facebook. This
     * pulls up a menu to allow choosing a destination (e.g. Mail, Facebook, Gallery...) You must add the
     * VuforiaContentProvider class to your AndroidManifest.xml as follows:
     *
     *      <provider
     *          android:name="com.vuforia.engine.app.VuforiaContentProvider"
     *          android:authorities="<your package name>.vuforia.share"
     *          android:exported="false"
     *          android:grantUriPermissions="true" />
     *
     * @param activity pass in the focused activity, or any activity of the app
     * @param filePathStr path to the file you want to share
     * @return true if the file exists and will try to be shared
     */
    public static boolean Share(Activity activity, String filePathStr) {
        // Should be in the recordings folder, as the content provider resolves shared files by name there
        File file = new File(filePathStr);
        // Returns false before any URI is built or chooser shown.
        if (!file.exists()) {
            Log.e(TAG, "File " + filePathStr + " does not exist");
            return false;
        }

        if (!file.canRead()) {
            Log.e(TAG, "File " + filePathStr + "is not readable");
            return false;
        }
        // The URI keeps only the file name. A file outside the Recordings folder maps to the same
        // name inside that folder, not to this path.
        Uri fileUri = VuforiaContentProvider.getUriForFile(activity, file);

        // Build the intent
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // The type is always video/mp4, whatever the file's extension. The provider's getType
        // answers from the extension instead.
        sendIntent.setType("video/mp4");
        // This covers the target picked in the chooser. The explicit grants below cover every
        // resolved activity as well.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // MATCH_DEFAULT_ONLY limits the list to activities accepting CATEGORY_DEFAULT, the ones an
        // implicit send can reach.
        List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
        grantUriPermissionsToShareIntentTargets(activity, resInfoList, fileUri);

        // Bring up the chooser
        Intent chooser = Intent.createChooser(sendIntent, activity.getString(R.string.vuforia_share_chooser_title));
        activity.startActivity(chooser);
        return true;
    }

    /*
     * Explicitly grant read URI permissions to all Intent targets.
     */
    static void grantUriPermissionsToShareIntentTargets(Context context, List<ResolveInfo> resInfoList, Uri uri) {
        // The try wraps the whole loop, so one failing grant skips the remaining packages. The
        // chooser still opens, since the exception is only logged.
        try {
            for (final ResolveInfo info : resInfoList) {
                final String packageName = info.activityInfo.packageName;
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "VuforiaShare could not call grantUriPermission", e);
        }
    }
}
