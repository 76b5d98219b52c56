/*
 * Runs VuforiaShare the way a recording app would, under Robolectric, and prints what a receiving
 * app would see. For each path in the "files" system property it copies an existing file into the
 * activity's Recordings folder, calls Share, and then takes the chooser intent that Share started.
 * From that chooser it pulls the stream URI and reads its type, name, size and bytes back through
 * the ContentResolver. installViewer is also used by VuforiaShareTest, so both use the same single
 * receiving app.
 */
package com.example.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.vuforia.engine.app.VuforiaShare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Example app, run by the README: shares each file of -Dfiles=a.mp4,notes.txt with VuforiaShare as the
 * recording app, then reads the shared URI back as the receiving app would.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareExample {
    /** One receiving app on the phone: it takes the videos sent to it. */
    public static void installViewer(PackageManager packageManager) throws Exception {
        // The component need not exist as code; it only has to be known to the package manager so
        // that a video send intent resolves to it.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.Receive");
        ShadowPackageManager packages = shadowOf(packageManager);
        // The intent filter below is attached to this registered activity, so the activity is
        // added first.
        packages.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only video types match, so a send intent for another type, such as a text file, finds no
        // target here.
        filter.addDataType("video/*");
        packages.addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through its lifecycle, so it can start activities and resolve
        // its external files folder.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        installViewer(activity.getPackageManager());
        // VuforiaShareTest expects a file in this folder to be shared under the "recordings/" path
        // of the content URI, so inputs are copied here.
        File recordings = new File(activity.getExternalFilesDir(null), "Recordings");
        recordings.mkdirs();
        ContentResolver resolver = activity.getContentResolver();

        // When the property is unset, the empty default splits into one empty name; that path does
        // not exist and is passed to Share as is.
        for (String name : System.getProperty("files", "").split(",")) {
            String path = name;
            File file = new File(name);
            // A path that does not exist is passed through unchanged, so Share can refuse it; the
            // chooser check below then skips the rest of the loop.
            if (file.exists()) {
                File copy = new File(recordings, file.getName());
                // REPLACE_EXISTING lets repeated runs overwrite earlier copies instead of failing.
                Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                path = copy.getPath();
            }
            System.out.println(name + ": Share returned " + VuforiaShare.Share(activity, path));
            // The started intent is taken off the shadow's queue, so each pass sees only the
            // chooser started by its own Share call.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            if (chooser == null) {
                continue;
            }
            // The chooser wraps the real send intent under EXTRA_INTENT, and the content URI sits
            // in that intent's EXTRA_STREAM.
            Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
            System.out.println("  chooser \"" + chooser.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\" sends " + uri);
            System.out.println("  type: " + resolver.getType(uri));
            try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                // The provider returns a single row for a shared file, so moving to the first row
                // is enough.
                cursor.moveToFirst();
                System.out.println("  _display_name: " + cursor.getString(cursor.getColumnIndexOrThrow("_display_name"))
                        + ", _size: " + cursor.getLong(cursor.getColumnIndexOrThrow("_size")));
            }
            try (InputStream in = resolver.openInputStream(uri)) {
                System.out.println("  read: " + in.readAllBytes().length + " bytes");
            }
        }
    }
}
