/*
 * Names the fav table's columns and its content URI. Several of the column strings are the same as
 * DownloadContract's, but they are separate constants for a separate table. COL_STYLE holds the
 * combined type-and-style string that FavDao builds.
 */
package cn.raltelio.market.data.database;

import android.net.Uri;
import android.provider.BaseColumns;

public interface FavContract extends BaseColumns {

    String COL_APP_ID = "appid";

    String COL_ICON = "icon";

    String COL_TITLE = "title";

    String COL_TOTAL_SIZE = "totalsize";

    String COL_FILE_LINK = "filelink";

    String COL_DATA_SIZE = "data_size";

    String COL_FILE_DATA = "filedata";

    String COL_STYLE = "style";


    String COL_CN = "cn";

    String COL_SDK_VERSION = "sdk_version";

    String COL_PACKGE_NAME = "package_name";

    String COL_VERSION_CODE = "version_code";
    
    String COL_CLASS_ID = "class_id";

    String COL_FILE_NAME = "file_name";
    
    String COL_NETDISK = "netdisk";

    String COL_NETSIZE = "netsize";

    Uri CONTENT_URI = Uri.parse(DatabaseHelper.BASE_PATH + DatabaseHelper.FAV);

}
