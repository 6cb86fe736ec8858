/*
 * Defines the database name and version, the provider authority, the table names and the MIME
 * types shared by the provider and the contracts, and builds or migrates the schema. A fresh
 * install runs onCreate, which creates all three tables with the current columns. An existing
 * database with a lower stored version runs onUpgrade instead, which adds the columns introduced
 * since that version. Both paths must end with the same columns. A new column therefore goes into
 * the CREATE statement and into a new version-guarded ALTER block, and DB_VERSION must be raised.
 */
package cn.raltelio.market.data.database;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "aiwu.db";

    /**
     * The version is stored in the database file. Opening a file with a lower stored version
     * triggers onUpgrade, and a higher one leads SQLiteOpenHelper to onDowngrade, which fails by
     * default.
     */
    private static final int DB_VERSION = 3;

    /**
     * Authority shared by the UriMatcher in DataProvider and, through BASE_PATH, by each
     * contract's CONTENT_URI.
     */
    public static final String UDI = "cn.raltelio.market";

    public static final String BASE_PATH = "content://" + UDI + '/';

    public static final String DOWNLOAD = "download";

    public static final String FAV = "fav";

    public static final String SUGGEST = "suggest";

    /**
     * Item and directory MIME types that DataProvider.getType returns for the single-row and
     * whole-table URIs of each table.
     */
    public static final String CONTENT_ITEM_TYPE_DOWNLOAD = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.aiwu.download";
    public static final String CONTENT_TYPE_DOWNLOAD = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.aiwu.download";

    public static final String CONTENT_ITEM_TYPE_FAV = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.aiwu.fav";
    public static final String CONTENT_TYPE_FAV = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.aiwu.fav";

    public static final String CONTENT_ITEM_TYPE_SUGGEST = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.aiwu.suggest";
    public static final String CONTENT_TYPE_SUGGEST = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.aiwu.suggest";

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // "LONG" is not a SQLite type keyword, so by SQLite's affinity rules it gives the column
        // NUMERIC affinity. The DAOs read these columns back with getLong.
        db.execSQL("CREATE TABLE " + DOWNLOAD + "(" +
                DownloadContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                DownloadContract.COL_APP_ID + " LONG," +
                DownloadContract.COL_ICON + " TEXT," +
                DownloadContract.COL_TITLE + " TEXT," +
                DownloadContract.COL_TOTAL_SIZE + " LONG," +
                DownloadContract.COL_FILE_LINK + " TEXT," +
                DownloadContract.COL_DATA_SIZE + " LONG," +
                DownloadContract.COL_FILE_DATA + " TEXT," +
                DownloadContract.COL_TIMESTAMP + " LONG," +
                DownloadContract.COL_ZIP_STATUS + " INTEGER," +
                DownloadContract.COL_CN + " INTEGER," +
                DownloadContract.COL_PACKGE_NAME + " TEXT," +
                DownloadContract.COL_CLASS_ID + " LONG," +
                DownloadContract.COL_VERSION_CODE + " INTEGER," +
                DownloadContract.COL_CANCEL_ZIP + " INTEGER," +
                DownloadContract.COL_STATUS + " INTEGER" +
                ')');

        db.execSQL("CREATE TABLE " + FAV + "(" +
                FavContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                FavContract.COL_APP_ID + " LONG," +
                FavContract.COL_ICON + " TEXT," +
                FavContract.COL_TITLE + " TEXT," +
                FavContract.COL_TOTAL_SIZE + " LONG," +
                FavContract.COL_FILE_LINK + " TEXT," +
                FavContract.COL_DATA_SIZE + " LONG," +
                FavContract.COL_FILE_DATA + " TEXT," +
                FavContract.COL_STYLE + " TEXT," +
                FavContract.COL_SDK_VERSION + " INTEGER," +
                FavContract.COL_CN + " INTEGER," +
                FavContract.COL_VERSION_CODE + " INTEGER," +
                FavContract.COL_CLASS_ID + " LONG," +
                FavContract.COL_FILE_NAME + " TEXT," +
                FavContract.COL_NETDISK + " TEXT," +
                FavContract.COL_NETSIZE + " LONG," +
                FavContract.COL_PACKGE_NAME + " TEXT" +
                ')');

        db.execSQL("CREATE TABLE " + SUGGEST + "(" +
                SuggestContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                SuggestContract.COL_APP_ID + " LONG," +
                SuggestContract.COL_TYPE + " INTEGER" +
                ')');

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The blocks run in sequence, so a version-1 database gets both and a version-2 database
        // gets only the second. Each ALTER adds one column, because SQLite's ALTER TABLE ADD
        // allows one column per statement.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE " + DOWNLOAD + " ADD " + DownloadContract.COL_CLASS_ID + " LONG");
            db.execSQL("ALTER TABLE " + FAV + " ADD " + FavContract.COL_CLASS_ID + " LONG");
        }

        // These three columns go only to the fav table. The download table gains class_id in the
        // block above.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE " + FAV + " ADD " + FavContract.COL_FILE_NAME + " TEXT");
            db.execSQL("ALTER TABLE " + FAV + " ADD " + FavContract.COL_NETDISK + " TEXT");
            db.execSQL("ALTER TABLE " + FAV + " ADD " + FavContract.COL_NETSIZE + " LONG");
        }
    }

}
