/*
 * Robolectric tests for VuforiaShare.Share and for the content provider that serves the URIs Share
 * hands out. setUp builds a RecorderActivity that logs every grantUriPermission call and installs
 * the one video viewer from ShareExample. It also writes FRAMES to Recordings/clip.mp4. The
 * helpers run Share and pull out the chooser or the stream URI. The tests then check the chooser's
 * shape and grants, refusal of a missing file, reads that stay within the recordings folder, the
 * query columns, MIME types from file extensions, and that every write operation is rejected.
 */
package com.vuforia.engine.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.example.recorder.ShareExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VuforiaShareTest {
    /**
     * Six known bytes; reads must return exactly these, and _size must equal their length.
     */
    private static final byte[] FRAMES = "frames".getBytes(StandardCharsets.UTF_8);
    /**
     * Every shared URI is expected to start with this prefix; some tests build URIs from it by
     * hand to call the provider without sharing first.
     */
    private static final String CONTENT_ROOT = "content://com.example.recorder.vuforia.share/";

    /** The recording app's activity; it notes the grants that VuforiaShare asks of Android. */
    public static class RecorderActivity extends Activity {
        /**
         * Each entry joins package, URI and mode flags into one string, so a test can compare a
         * whole grant at once.
         */
        final List<String> grants = new ArrayList<>();

        @Override
        public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
            grants.add(toPackage + " " + uri + " " + modeFlags);
            // Calling super keeps the normal grant behaviour, so logging a grant does not change
            // what later reads see.
            super.grantUriPermission(toPackage, uri, modeFlags);
        }
    }

    private RecorderActivity activity;
    private ContentResolver resolver;
    private File clip;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(RecorderActivity.class).setup().get();
        resolver = activity.getContentResolver();
        // Exactly one app can receive the share, so a correct Share call records exactly one
        // grant.
        ShareExample.installViewer(activity.getPackageManager());

        File recordings = new File(activity.getExternalFilesDir(null), "Recordings");
        recordings.mkdirs();
        // The file is written inside Recordings, the folder the provider serves under
        // "recordings/".
        clip = new File(recordings, "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(FRAMES);
        }
    }

    private Intent shareClip() {
        // Asserting here makes a failed Share stop the test at this line, before a null chooser is
        // used.
        assertTrue(VuforiaShare.Share(activity, clip.getPath()));
        return shadowOf(activity).getNextStartedActivity();
    }

    private Uri share() {
        // The URI is taken from the inner send intent, not from the chooser itself.
        return shareClip().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void shareStartsChooserAndGrantsReadToEveryTarget() {
        Intent chooser = shareClip();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        // Other flags may also be set, so only the read-permission bit is masked and tested.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse(CONTENT_ROOT + "recordings/clip.mp4"), uri);
        // Expects a single entry such as "com.example.viewer <uri> 1"; 1 is the value of
        // FLAG_GRANT_READ_URI_PERMISSION.
        assertEquals(List.of("com.example.viewer " + uri + " " + Intent.FLAG_GRANT_READ_URI_PERMISSION), activity.grants);
    }

    @Test
    public void shareOfMissingFileReturnsFalseAndStartsNothing() {
        // The sibling file sits in the same folder but was never written, so only its absence
        // separates it from clip.mp4.
        assertFalse(VuforiaShare.Share(activity, new File(clip.getParentFile(), "gone.mp4").getPath()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // No grants were made, which shows that Share checks that the file exists before granting
        // anything.
        assertTrue(activity.grants.isEmpty());
    }

    @Test
    public void receiverReadsSharedBytesButNothingOutsideRecordings() throws Exception {
        try (InputStream in = resolver.openInputStream(share())) {
            assertArrayEquals(FRAMES, in.readAllBytes());
        }
        // The percent-encoded segments decode to "../../x", which points outside Recordings; the
        // provider must throw SecurityException rather than open the file.
        assertThrows(SecurityException.class,
                () -> resolver.openInputStream(Uri.parse(CONTENT_ROOT + "recordings/..%2F..%2Fx")));
    }

    @Test
    public void queryGivesNameAndSizeKeepsProjectionAndMatchesOnlyRecordings() {
        Uri uri = share();
        try (Cursor all = resolver.query(uri, null, null, null, null)) {
            assertEquals(1, all.getCount());
            all.moveToFirst();
            assertEquals("clip.mp4", all.getString(all.getColumnIndexOrThrow("_display_name")));
            assertEquals(FRAMES.length, all.getLong(all.getColumnIndexOrThrow("_size")));
        }
        // When a projection is requested, the cursor must return only those columns, here just
        // _size.
        try (Cursor size = resolver.query(uri, new String[] {"_size"}, null, null, null)) {
            assertArrayEquals(new String[] {"_size"}, size.getColumnNames());
        }
        // A path outside "recordings/" gives a null cursor rather than an exception.
        assertNull(resolver.query(Uri.parse(CONTENT_ROOT + "other/clip.mp4"), null, null, null, null));
    }

    @Test
    public void typeComesFromExtension() {
        assertEquals("video/mp4", resolver.getType(share()));
        // The file does not need to exist; an unknown extension falls back to the generic binary
        // type.
        assertEquals("application/octet-stream", resolver.getType(Uri.parse(CONTENT_ROOT + "recordings/notes.zzz")));
    }

    @Test
    public void providerIsReadOnly() {
        Uri uri = share();
        // The insert, update and delete calls must all throw, so receiving apps can only read.
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
    }
}
