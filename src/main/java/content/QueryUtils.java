package content;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Contains methods which query data via
 * a content resolver.
 */
public final class QueryUtils
{
    /**
     * Queries a long value.
     * <p>
     * The first column of the first row determines the value.
     * If there is no such column, the operation always fails.
     * </p>
     * @param contentResolver the resolver.
     * @param uri the target data uri.
     * @param projection column list.
     * @param selection where clause.
     * @param selectionArgs optional bind values.
     * @param sortOrder optional order clause.
     * @param defValue the default value.
     * @return the read value.
     */
    public static long queryLong(ContentResolver contentResolver,
                                 Uri uri,
                                 String[] projection,
                                 String selection,
                                 String[] selectionArgs,
                                 String sortOrder,
                                 long defValue)
    {
        // perform query
        Cursor cursor = null;
        // Only the first column of the first row is read. A null cursor or an empty result yields
        // defValue. The cursor is closed in the finally block even when the value is returned from
        // inside the try.
        try
        {
            // query
            cursor = contentResolver.query(uri,
                                           projection,
                                           selection,
                                           selectionArgs,
                                           sortOrder);

            // returned?
            if (cursor != null && cursor.moveToNext())
                return cursor.getLong(0);
        }

        // cleanup
        finally
        {
            // Runs on both the return path and the exception path.
            if (cursor != null)
                cursor.close();
        }

        // not found
        return defValue;
    }
}
