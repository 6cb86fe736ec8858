/*
 * Reads and writes download records through the provider, mapping between AppOrder objects and
 * table rows. Rows are identified by COL_APP_ID rather than by the row _id. insertDownload first
 * deletes any rows with that app id, and updateDownloadStatus and deleteDownload select rows the
 * same way. resetUnfinishedDownloads is the exception: it updates rows by status alone, for every
 * app.
 */
package cn.raltelio.market.data.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.raltelio.market.data.gift.AppOrder;

import java.util.ArrayList;
import java.util.List;

public class DownloadDao {

    /**
     * Synchronized on the DownloadDao class, so two concurrent inserts cannot interleave their
     * delete and insert steps. A direct deleteDownload call does not take this lock. Returns the
     * new row URI, and the provider throws SQLException if the insert fails.
     */
    public synchronized static Uri insertDownload(Context context, AppOrder appOrder) {
        // 确保表中最多只保存当前应用的一条下载
        deleteDownload(context, appOrder);
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(DownloadContract.COL_APP_ID, appOrder.getAppId());
        cv.put(DownloadContract.COL_ICON, appOrder.getIcon());
        cv.put(DownloadContract.COL_TITLE, appOrder.getTitle());
        cv.put(DownloadContract.COL_TOTAL_SIZE, appOrder.getSize());
        cv.put(DownloadContract.COL_FILE_LINK, appOrder.getFileLink());
        cv.put(DownloadContract.COL_FILE_DATA, appOrder.getFileData());
        // Status and zip status are stored as they are. queryAllDownloads maps them
        // back the same way, so both sides must change together.
        cv.put(DownloadContract.COL_STATUS, appOrder.getStatus());
        cv.put(DownloadContract.COL_ZIP_STATUS, appOrder.getZipStatus());
        cv.put(DownloadContract.COL_DATA_SIZE, appOrder.getDataSize());
        cv.put(DownloadContract.COL_PACKGE_NAME, appOrder.getPackageName());
        // Booleans are stored as 1 or 0, and queryAllDownloads reads a row back as cancelled only
        // when the value is exactly 1.
        cv.put(DownloadContract.COL_CANCEL_ZIP, appOrder.isZipCancelled() ? 1 : 0);
        cv.put(DownloadContract.COL_TIMESTAMP, appOrder.getTimestamp());
        cv.put(DownloadContract.COL_VERSION_CODE, appOrder.getVersionCode());
        cv.put(DownloadContract.COL_CLASS_ID, appOrder.getClassId());
        cv.put(DownloadContract.COL_CN, appOrder.getCn());
        // Inserting at the table URI lets SQLite assign _id, and the returned URI ends with that
        // id, e.g. ".../download/12".
        return cr.insert(DownloadContract.CONTENT_URI, cv);
    }

    public static List<AppOrder> queryAllDownloads(Context context) {
        // With a null projection, selection and sort order, this reads every column of every row,
        // in the order SQLite returns them.
        Cursor cursor = context.getContentResolver().query(DownloadContract.CONTENT_URI, null, null, null, null);
        List<AppOrder> downloadList = new ArrayList<AppOrder>();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // moveToNext past the last row sets the position to getCount(), which ends the
                // loop. A null or empty cursor yields an empty list.
                while (cursor.getPosition() < cursor.getCount()) {
                    AppOrder appOrder = new AppOrder();
                    // Each column is looked up by name, so the order of columns in the table does
                    // not matter.
                    appOrder.setAppId(cursor.getLong(cursor.getColumnIndex(DownloadContract.COL_APP_ID)));
                    appOrder.setIcon(cursor.getString(cursor.getColumnIndex(DownloadContract.COL_ICON)));
                    appOrder.setTitle(cursor.getString(cursor.getColumnIndex(DownloadContract.COL_TITLE)));
                    appOrder.setSize(cursor.getLong(cursor.getColumnIndex(DownloadContract.COL_TOTAL_SIZE)));
                    appOrder.setFileLink(cursor.getString(cursor.getColumnIndex(DownloadContract.COL_FILE_LINK)));
                    appOrder.setFileData(cursor.getString(cursor.getColumnIndex(DownloadContract.COL_FILE_DATA)));
                    appOrder.setStatus(cursor.getInt(cursor.getColumnIndex(DownloadContract.COL_STATUS)));
                    appOrder.setZipStatus(cursor.getInt(cursor.getColumnIndex(DownloadContract.COL_ZIP_STATUS)));
                    appOrder.setDataSize(cursor.getLong(cursor.getColumnIndex(DownloadContract.COL_DATA_SIZE)));
                    appOrder.setPackageName(cursor.getString(cursor.getColumnIndex(DownloadContract.COL_PACKGE_NAME)));
                    // Any stored value other than 1 reads as not cancelled.
                    appOrder.setZipCancelled((cursor.getInt(cursor.getColumnIndex(DownloadContract.COL_CANCEL_ZIP)) == 1));
                    appOrder.setVersionCode(cursor.getInt(cursor.getColumnIndex(DownloadContract.COL_VERSION_CODE)));
                    appOrder.setTimestamp(cursor.getLong(cursor.getColumnIndex(DownloadContract.COL_TIMESTAMP)));
                    appOrder.setCn(cursor.getInt(cursor.getColumnIndex(DownloadContract.COL_CN)));
                    appOrder.setClassId(cursor.getLong(cursor.getColumnIndex(DownloadContract.COL_CLASS_ID)));
                    downloadList.add(appOrder);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return downloadList;
    }

    /**
     * The number of rows changed by the update is discarded, so callers cannot tell whether any
     * row was reset.
     */
    public static void resetUnfinishedDownloads(Context context) {
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();
        // Rows still in status 0 move to status 1 with their zip state cleared
        cv.put(DownloadContract.COL_STATUS, 1);
        cv.put(DownloadContract.COL_ZIP_STATUS, 0);
        cv.put(DownloadContract.COL_CANCEL_ZIP, 0);
        // The status is bound as the text "0". The column's INTEGER affinity converts it to a
        // number before comparing it with the stored integers.
        cr.update(DownloadContract.CONTENT_URI, cv, DownloadContract.COL_STATUS + " = ? ", new String[]{"0"});
    }

    public static void updateDownloadStatus(Context context, AppOrder appOrder) {
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();
        // Writes only status, zip status and the cancel flag. The other columns keep the values
        // written by insertDownload.
        cv.put(DownloadContract.COL_STATUS, appOrder.getStatus());
        cv.put(DownloadContract.COL_ZIP_STATUS, appOrder.getZipStatus());
        cv.put(DownloadContract.COL_CANCEL_ZIP, appOrder.isZipCancelled() ? 1 : 0);
        // Matches by app id, so every row for that app is updated. appId + "" turns the long into
        // decimal text for binding, e.g. 1024 becomes "1024".
        cr.update(DownloadContract.CONTENT_URI, cv, DownloadContract.COL_APP_ID + " = ?", new String[]{appOrder.getAppId() + ""});
    }

    public static void deleteDownload(Context context, AppOrder appOrder) {
        ContentResolver cr = context.getContentResolver();
        // Removes every row with this app id, whatever its status. Finding no matching row is not
        // an error.
        cr.delete(DownloadContract.CONTENT_URI, DownloadContract.COL_APP_ID + " = ?",
                new String[]{appOrder.getAppId() + ""});
    }

}
