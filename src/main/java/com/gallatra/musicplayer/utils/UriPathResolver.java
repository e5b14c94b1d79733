/*
 * Maps a Uri to a file path. A file Uri gives its own path; a document Uri from the external
 * storage or media provider becomes a path or a MediaStore lookup; any other Uri is queried for
 * its _data column.
 */
package com.gallatra.musicplayer.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/** The file path behind a Uri an image picker returned, or null. */
public class UriPathResolver {
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // Document ids take the form type:rest, and the limit of 2 keeps later colons, e.g.
            // primary:Music/a:b.jpg gives primary and Music/a:b.jpg.
            String[] id = DocumentsContract.getDocumentId(uri).split(":", 2);
            if ("com.android.externalstorage.documents".equals(uri.getAuthority()) && id.length == 2
                    && "primary".equalsIgnoreCase(id[0])) {
                return Environment.getExternalStorageDirectory() + "/" + id[1];
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority()) && id.length == 2) {
                return dataColumn(context, MediaStore.Files.getContentUri("external"),
                        "_id = ?", new String[]{id[1]});
            }
            // Documents from any other provider give null.
            return null;
        }
        return dataColumn(context, uri, null, null);
    }

    private static String dataColumn(Context context, Uri uri, String selection, String[] args) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{"_data"}, selection, args, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
