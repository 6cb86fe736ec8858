/*
 * Stores favourite apps as AppInfo objects in the provider's fav table and reads them back. hasFav
 * and deleteFav identify a favourite by COL_APP_ID. insertFav adds a row without checking for an
 * existing one, so a second insert for the same app id adds a second row. hasFav and deleteFav
 * treat those rows as one favourite. queryAllFavs rebuilds one AppInfo from each row.
 */
package cn.raltelio.market.data.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.raltelio.market.data.gift.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class FavDao {

    /**
     * Synchronized on the FavDao class, which serializes inserts. It does not prevent a second row
     * for the same app id, because nothing here looks for an existing row.
     */
    public synchronized static Uri insertFav(Context context, AppInfo appInfo) {
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(FavContract.COL_APP_ID, appInfo.getAppId());
        cv.put(FavContract.COL_ICON, appInfo.getIcon());
        cv.put(FavContract.COL_TITLE, appInfo.getTitle());
        cv.put(FavContract.COL_TOTAL_SIZE, appInfo.getSize());
        cv.put(FavContract.COL_FILE_LINK, appInfo.getFileLink());
        cv.put(FavContract.COL_FILE_DATA, appInfo.getFileData());
        cv.put(FavContract.COL_DATA_SIZE, appInfo.getDataSize());
        cv.put(FavContract.COL_PACKGE_NAME, appInfo.getPackageName());
        cv.put(FavContract.COL_VERSION_CODE, appInfo.getVersionCode());
        cv.put(FavContract.COL_CLASS_ID, appInfo.getClassId());
        cv.put(FavContract.COL_CN, appInfo.getCn());
        // Stored as the first two characters of the type name, a bar, then the style: type "ABCD"
        // and style "5" give "AB|5". A shorter type name is stored whole: "A" gives "A|5". This
        // combined string is what setStyle receives on read.
        cv.put(FavContract.COL_STYLE, appInfo.getTypeName().substring(0, Math.min(2, appInfo.getTypeName().length())) + "|" + appInfo.getStyle());
        cv.put(FavContract.COL_SDK_VERSION, appInfo.getSdkVersion());
        cv.put(FavContract.COL_FILE_NAME, appInfo.getFileName());
        cv.put(FavContract.COL_NETDISK, appInfo.getNetDisk());
        cv.put(FavContract.COL_NETSIZE, appInfo.getNetSize());
        // Returns the new row URI, such as ".../fav/3". The provider throws SQLException if SQLite
        // rejects the row.
        return cr.insert(FavContract.CONTENT_URI, cv);
    }

    public static List<AppInfo> queryAllFavs(Context context) {
        Cursor cursor = context.getContentResolver().query(FavContract.CONTENT_URI, null, null, null, null);
        List<AppInfo> favList = new ArrayList<AppInfo>();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Works like the loop in queryAllDownloads: moveToNext after the last row sets the
                // position to getCount() and ends the loop.
                while (cursor.getPosition() < cursor.getCount()) {
                    AppInfo appInfo = new AppInfo();
                    appInfo.setAppId(cursor.getLong(cursor.getColumnIndex(FavContract.COL_APP_ID)));
                    appInfo.setIcon(cursor.getString(cursor.getColumnIndex(FavContract.COL_ICON)));
                    appInfo.setTitle(cursor.getString(cursor.getColumnIndex(FavContract.COL_TITLE)));
                    appInfo.setSize(cursor.getLong(cursor.getColumnIndex(FavContract.COL_TOTAL_SIZE)));
                    appInfo.setFileLink(cursor.getString(cursor.getColumnIndex(FavContract.COL_FILE_LINK)));
                    appInfo.setFileData(cursor.getString(cursor.getColumnIndex(FavContract.COL_FILE_DATA)));
                    appInfo.setDataSize(cursor.getLong(cursor.getColumnIndex(FavContract.COL_DATA_SIZE)));
                    appInfo.setVersionCode(cursor.getInt(cursor.getColumnIndex(FavContract.COL_VERSION_CODE)));
                    appInfo.setPackageName(cursor.getString(cursor.getColumnIndex(FavContract.COL_PACKGE_NAME)));
                    appInfo.setCn(cursor.getInt(cursor.getColumnIndex(FavContract.COL_CN)));
                    // Passes the stored combined "type|style" string, not the style on its own.
                    appInfo.setStyle(cursor.getString(cursor.getColumnIndex(FavContract.COL_STYLE)));
                    appInfo.setSdkVersion(cursor.getInt(cursor.getColumnIndex(FavContract.COL_SDK_VERSION)));
                    appInfo.setClassId(cursor.getLong(cursor.getColumnIndex(FavContract.COL_CLASS_ID)));
                    // file_name, netdisk and netsize were added by the version-3 upgrade, so rows
                    // saved before that upgrade hold NULL in these columns.
                    appInfo.setFileName(cursor.getString(cursor.getColumnIndex(FavContract.COL_FILE_NAME)));
                    appInfo.setNetDisk(cursor.getString(cursor.getColumnIndex(FavContract.COL_NETDISK)));
                    appInfo.setNetSize(cursor.getLong(cursor.getColumnIndex(FavContract.COL_NETSIZE)));
                    favList.add(appInfo);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return favList;
    }

    /**
     * Counts the matching rows without reading them. A null cursor counts as no favourite.
     */
    public static boolean hasFav(Context context, long appId) {
        boolean has = false;
        Cursor cursor = context.getContentResolver().query(FavContract.CONTENT_URI,
                null, FavContract.COL_APP_ID + " = ?", new String[]{appId + ""}, null);
        if (cursor != null) {
            int code = cursor.getCount();
            cursor.close();
            has = (code > 0);
        }
        return has;
    }

    public static void deleteFav(Context context, long appId) {
        // Deletes every row with this app id, so duplicates left by repeated insertFav calls are
        // removed together.
        context.getContentResolver().delete(FavContract.CONTENT_URI, FavContract.COL_APP_ID + " = ? ", new String[]{appId + ""});
    }

}
