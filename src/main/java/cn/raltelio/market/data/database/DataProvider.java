/*
 * Exposes the download, fav and suggest tables of one SQLite database through content URIs, so the
 * DAO classes reach the data only through a ContentResolver. A static UriMatcher turns each URI
 * into a code. Odd codes address one row by its numeric id, and even codes address a whole table.
 * Each operation switches on that code to pick the table, and for single-row codes it puts an _id
 * test in front of the caller's selection. Insert is the only operation that notifies observers,
 * and only when it succeeds.
 */
package cn.raltelio.market.data.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class DataProvider extends ContentProvider {

    /**
     * Returns NO_MATCH (-1) for any URI not registered below. The switches then reject that URI,
     * except getType, which maps it to a null type.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Created in onCreate. The database file itself is opened later, by the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private DatabaseHelper dbHelper;

    static {
        // The '#' wildcard matches only a numeric segment, so "download/7" gives code 1 and
        // "download/abc" gives no match.
        uriMatcher.addURI(DatabaseHelper.UDI, "download/#", 1);
        uriMatcher.addURI(DatabaseHelper.UDI, "download", 2);
        uriMatcher.addURI(DatabaseHelper.UDI, "fav/#", 3);
        uriMatcher.addURI(DatabaseHelper.UDI, "fav", 4);
        uriMatcher.addURI(DatabaseHelper.UDI, "suggest/#", 5);
        uriMatcher.addURI(DatabaseHelper.UDI, "suggest", 6);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int code = 0;
        switch (uriMatcher.match(uri)) {
            case 1:
                // Path segment 0 is the table name and segment 1 is the row id. For "download/7"
                // with where "status = ?", the clause becomes "_id = '7' AND (status = ?)", and
                // whereArgs still bind only the caller's placeholders.
                String id = uri.getPathSegments().get(1);
                code = db.delete(DatabaseHelper.DOWNLOAD, DownloadContract._ID + " = '" + id + "'" +
                        (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
            case 2:
                // Whole-table delete, where a null where clause removes every row of the table.
                code = db.delete(DatabaseHelper.DOWNLOAD, where, whereArgs);
                break;
            case 3:
                String id1 = uri.getPathSegments().get(1);
                code = db.delete(DatabaseHelper.FAV, FavContract._ID + " = '" + id1 + "'" +
                        (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
            case 4:
                code = db.delete(DatabaseHelper.FAV, where, whereArgs);
                break;
            case 5:
                String id2 = uri.getPathSegments().get(1);
                code = db.delete(DatabaseHelper.SUGGEST, SuggestContract._ID + " = '" + id2 + "'" +
                        (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
            case 6:
                code = db.delete(DatabaseHelper.SUGGEST, where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    @Override
    public String getType(Uri uri) {
        // Stays null for unmatched URIs, so getType reports no MIME type instead of throwing.
        String type = null;
        switch (uriMatcher.match(uri)) {
            case 1:
                // Item types (cursor.item) go with the single-row codes, and directory types
                // (cursor.dir) go with the whole-table codes.
                type = DatabaseHelper.CONTENT_ITEM_TYPE_DOWNLOAD;
                break;
            case 2:
                type = DatabaseHelper.CONTENT_TYPE_DOWNLOAD;
                break;
            case 3:
                type = DatabaseHelper.CONTENT_ITEM_TYPE_FAV;
                break;
            case 4:
                type = DatabaseHelper.CONTENT_TYPE_FAV;
                break;
            case 5:
                type = DatabaseHelper.CONTENT_ITEM_TYPE_SUGGEST;
                break;
            case 6:
                type = DatabaseHelper.CONTENT_TYPE_SUGGEST;
                break;
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Uri u = null;
        long rowId;
        // The row URI and the table URI of one table share a case. Inserting at "fav/3" still adds
        // a new row with its own id, and the id in the URI is ignored.
        switch (uriMatcher.match(uri)) {
            case 1:
            case 2:
                rowId = db.insert(DatabaseHelper.DOWNLOAD, null, values);
                // SQLiteDatabase.insert returns -1 on failure and AUTOINCREMENT ids start at 1, so
                // rowId > 0 marks success.
                if (rowId > 0) {
                    u = ContentUris.withAppendedId(DownloadContract.CONTENT_URI, rowId);
                    // Notifies observers registered on this row URI, and observers registered on
                    // the table URI with descendant notification turned on.
                    getContext().getContentResolver().notifyChange(u, null);
                    return u;
                }
                break;
            case 3:
            case 4:
                rowId = db.insert(DatabaseHelper.FAV, null, values);
                if (rowId > 0) {
                    u = ContentUris.withAppendedId(FavContract.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(u, null);
                    return u;
                }
                break;
            case 5:
            case 6:
                rowId = db.insert(DatabaseHelper.SUGGEST, null, values);
                if (rowId > 0) {
                    u = ContentUris.withAppendedId(SuggestContract.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(u, null);
                    return u;
                }
                break;

        }
        // Reached both when the insert fails and when the URI matches nothing. Unknown URIs
        // therefore surface here as SQLException rather than IllegalArgumentException.
        throw new SQLException("Failed to insert to row into " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // getReadableDatabase normally returns the same handle as getWritableDatabase. It differs
        // only when the database cannot be opened for writing.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        switch (uriMatcher.match(uri)) {
            case 1:
                // Uses the same _id prefix as delete. "download/4" with selection "status = ?"
                // queries "_id = '4' AND (status = ?)".
                String id = uri.getPathSegments().get(1);
                cursor = db.query(DatabaseHelper.DOWNLOAD, projection, DownloadContract._ID + " = '" + id + "'" +
                                (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs, null, null,
                        sortOrder);
                break;
            case 2:
                cursor = db.query(DatabaseHelper.DOWNLOAD, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 3:
                String id1 = uri.getPathSegments().get(1);
                cursor = db.query(DatabaseHelper.FAV, projection, FavContract._ID + " = '" + id1 + "'" +
                                (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs, null, null,
                        sortOrder);
                break;
            case 4:
                cursor = db.query(DatabaseHelper.FAV, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 5:
                String id2 = uri.getPathSegments().get(1);
                cursor = db.query(DatabaseHelper.SUGGEST, projection, SuggestContract._ID + " = '" + id2 + "'" +
                                (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs, null, null,
                        sortOrder);
                break;
            case 6:
                cursor = db.query(DatabaseHelper.SUGGEST, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The cursor is returned open, and the caller must close it, as the DAO methods do after
        // reading.
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int code = 0;
        switch (uriMatcher.match(uri)) {
            case 1:
                String id = uri.getPathSegments().get(1);
                // The literal "_id" is the same column name as BaseColumns._ID, so this clause
                // matches the single-row clause built in delete and query.
                code = db.update(DatabaseHelper.DOWNLOAD, values, "_id = '" + id + "'" +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            case 2:
                // Applies values to every row that matches the selection. resetUnfinishedDownloads
                // and updateDownloadStatus arrive here through the download table URI.
                code = db.update(DatabaseHelper.DOWNLOAD, values, selection, selectionArgs);
                break;
            case 3:
                String id1 = uri.getPathSegments().get(1);
                code = db.update(DatabaseHelper.FAV, values, "_id = '" + id1 + "'" +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            case 4:
                code = db.update(DatabaseHelper.FAV, values, selection, selectionArgs);
                break;
            case 5:
                String id2 = uri.getPathSegments().get(1);
                code = db.update(DatabaseHelper.SUGGEST, values, "_id = '" + id2 + "'" +
                        (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            case 6:
                code = db.update(DatabaseHelper.SUGGEST, values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Returns the number of rows changed. No change notification is sent for updates.
        return code;
    }

}
