package com.melvinia.beacon.internal.document;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

/**
 * Reads a content URI's name, MIME type and size from its ContentResolver.
 */
final class DocumentProviderUtils {

    private DocumentProviderUtils() {
    }

    static String getName(Context context, Uri uri) {
        String name = queryString(context, uri, OpenableColumns.DISPLAY_NAME);
        // The last path segment can itself be null.
        return name != null ? name : uri.getLastPathSegment();
    }

    static String getType(Context context, Uri uri) {
        return context.getContentResolver().getType(uri);
    }

    static long getSize(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
            // A missing cursor, no row or a null size all read as 0, the same as an empty file.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
            return 0;
        } finally {
            // Closed in finally, so the cursor is released even when the query or read throws.
            if (cursor != null) cursor.close();
        }
    }

    /**
     * DocumentsContract exists only from KitKat, so callers must check the version before calling
     * this.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    static boolean isDocumentUri(Context context, Uri uri) {
        return DocumentsContract.isDocumentUri(context, uri);
    }

    private static String queryString(Context context, Uri uri, String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }
}
