/*
 * Keeps (id, type) pairs in the suggest table, through the provider, and can count, add, clear and
 * test the entries of one type. Inserts do not check for an existing pair, so countSuggestsByType
 * counts a repeated insert as a separate entry.
 */
package cn.raltelio.market.data.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class SuggestDao {

    /**
     * A null cursor from the resolver counts as zero entries.
     */
    public static int countSuggestsByType(Context context, int type) {
        Cursor cursor = context.getContentResolver().query(SuggestContract.CONTENT_URI, null,
                SuggestContract.COL_TYPE + " = ? ", new String[]{type + ""}, null);
        if (cursor == null) {
            return 0;
        } else {
            int code = cursor.getCount();
            cursor.close();
            return code;
        }
    }

    /**
     * Synchronized on the SuggestDao class. Returns the new row URI, and the provider throws
     * SQLException if the insert fails.
     */
    public synchronized static Uri insertSuggest(Context context, long id, int type) {
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(SuggestContract.COL_APP_ID, id);
        cv.put(SuggestContract.COL_TYPE, type);
        return cr.insert(SuggestContract.CONTENT_URI, cv);
    }

    public static void deleteSuggestsByType(Context context, int type) {
        // Removes every entry of this type, whatever its id.
        context.getContentResolver().delete(SuggestContract.CONTENT_URI,
                SuggestContract.COL_TYPE + " = ? ", new String[]{type + ""});
    }


    /**
     * Returns true when at least one row has both this id and this type. Both values are bound as
     * decimal strings, e.g. id 42 and type 1 bind "42" and "1".
     */
    public static boolean hasSuggest(Context context, long id, int type) {
        boolean has = false;
        Cursor cursor = context.getContentResolver().query(SuggestContract.CONTENT_URI, null,
                SuggestContract.COL_APP_ID + " = ? and " + SuggestContract.COL_TYPE + " = ? ",
                new String[]{id + "", type + ""}, null);
        if (cursor != null) {
            int code = cursor.getCount();
            cursor.close();
            has = (code > 0);
        }
        return has;
    }

}
