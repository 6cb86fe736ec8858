/*
 * Names the download table's columns and its content URI. _ID comes from BaseColumns and is the
 * autoincrement key, while COL_APP_ID is the column DownloadDao matches rows by.
 */
package cn.raltelio.market.data.database;

import android.net.Uri;
import android.provider.BaseColumns;

public interface DownloadContract extends BaseColumns {

    String COL_APP_ID = "appid";

    String COL_ICON = "icon";

    String COL_TITLE = "title";

    String COL_TOTAL_SIZE = "totalsize";

    String COL_FILE_LINK = "filelink";

    String COL_DATA_SIZE = "data_size";

    String COL_FILE_DATA = "filedata";

    String COL_TIMESTAMP = "timestamp";

    String COL_ZIP_STATUS = "zip_status";

    String COL_CN = "cn";
    
    String COL_PACKGE_NAME = "package_name";

    String COL_CANCEL_ZIP = "cancel_zip";
    
    String COL_VERSION_CODE = "version_code";
    
    String COL_CLASS_ID = "class_id";

    String COL_STATUS = "status";

    /**
     * Resolves to the whole-table URI, which DataProvider matches as code 2.
     */
    Uri CONTENT_URI = Uri.parse(DatabaseHelper.BASE_PATH + DatabaseHelper.DOWNLOAD);

}
