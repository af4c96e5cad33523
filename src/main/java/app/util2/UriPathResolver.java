package app.util2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

public class UriPathResolver {

    /**
     * A file Uri gives its path. A content Uri gives the display name its provider reports, which
     * carries the file's name and extension. Returns null when neither is known.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor c = null;
            try {
                c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (c != null && c.moveToFirst()) {
                    int index = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index != -1)
                        return c.getString(index);
                }
            } catch (Exception e) {
            } finally {
                if (c != null)
                    c.close();
            }
        }
        return null;
    }
}
