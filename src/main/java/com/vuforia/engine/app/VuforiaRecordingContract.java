/*
 * Holds the names shared by the content provider: the authority suffix, the matched URI pattern,
 * the on-disk folder, the content URI format and the cursor columns returned when a query passes
 * no projection.
 */
package com.vuforia.engine.app;

import android.provider.BaseColumns;

class VuforiaRecordingContract {
    static final String AUTHORITY_SUFFIX = ".vuforia.share";
    static final String URI_MATCH_FILTER = "recordings/*";
    static final String RESOURCES_NAME = "recordings";
    static final String RESOURCES_FOLDER = "Recordings";
    static final String CONTENT_URI_FORMAT = "content://%s/" + RESOURCES_NAME;
    static final String[] PROJECTION_ALL = {
            BaseColumns._ID,
            VuforiaRecordingContract.Columns.DISPLAY_NAME,
            VuforiaRecordingContract.Columns.SIZE,
    };

    interface Columns extends BaseColumns {
        String DISPLAY_NAME = "_display_name";
        String SIZE = "_size";
    }
}
