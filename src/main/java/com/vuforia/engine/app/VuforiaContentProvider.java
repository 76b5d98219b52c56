package com.vuforia.engine.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class VuforiaContentProvider extends ContentProvider {
    private final static String TAG = VuforiaContentProvider.class.getSimpleName();

    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int RECORDING_ID = 1;

    private File mBaseDir;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // Without a context neither the authority nor the base folder can be set, so creation is
        // reported as failed.
        if (context == null) { return false; }

        String authority = context.getPackageName() + VuforiaRecordingContract.AUTHORITY_SUFFIX;

        mBaseDir = new File(context.getExternalFilesDir(null), VuforiaRecordingContract.RESOURCES_FOLDER);
        mUriMatcher.addURI(authority, VuforiaRecordingContract.URI_MATCH_FILTER, RECORDING_ID);

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (mUriMatcher.match(uri)) {
            case RECORDING_ID:
                // A null projection selects every column in PROJECTION_ALL, where _id is never
                // given a value and so reads as null.
                MatrixCursor cursor = new MatrixCursor(resolveRecordingsProjection(projection));
                File recorderFile = getFileForUri(uri);
                MatrixCursor.RowBuilder b = cursor.newRow();

                // Values are only stored for columns present in the projection
                b.add(VuforiaRecordingContract.Columns.DISPLAY_NAME, recorderFile.getName());
                // File.length() is 0 for a file that does not exist, so an unknown name still
                // yields one row with size 0.
                b.add(VuforiaRecordingContract.Columns.SIZE, recorderFile.length());

                return cursor;

            default:
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        // The extension comes from the whole URI string, e.g. ".../recordings/clip.mp4" gives
        // "mp4" and then "video/mp4"; an unknown or missing extension falls back to the generic
        // binary type below.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType != null) {
            return mimeType;
        }
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("no external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("no external delete");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("no external updates");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = getFileForUri(uri);
        // parseMode turns strings such as "r" or "rw" into open flags.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    public static Uri getUriForFile(Context context, File file) {
        String authority = context.getPackageName() + VuforiaRecordingContract.AUTHORITY_SUFFIX;
        return Uri.parse(String.format(VuforiaRecordingContract.CONTENT_URI_FORMAT, authority) + '/' + file.getName());
    }

    private static String[] resolveRecordingsProjection(final String[] projection) {
        return projection != null ? projection : VuforiaRecordingContract.PROJECTION_ALL;
    }

    private File getFileForUri(Uri uri) {
        String path = uri.getEncodedPath();
        final int splitIndex = path.lastIndexOf('/');
        // Decoding happens after the split, so an encoded segment such as "..%2Fx" becomes the
        // relative path "../x"; the canonical check below is what rejects it.
        path = Uri.decode(path.substring(splitIndex + 1));
        File file = new File(mBaseDir, path);

        // File names should be resolved to canonical form in case they've
        // been altered with relative paths "../../".
        File baseDir;
        try {
            file = file.getCanonicalFile();
            baseDir = mBaseDir.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }

        String basePath = baseDir.getPath();
        // The trailing separator stops a sibling folder such as "RecordingsOld" from passing the
        // prefix test against "Recordings".
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!file.getPath().startsWith(basePath)) {
            throw new SecurityException("Resolved path is outside of " + baseDir);
        }

        return file;
    }
}
