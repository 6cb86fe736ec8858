/*
 * Names the suggest table's two data columns and its URI. COL_APP_ID maps to the column "id", not
 * "appid".
 */
package cn.raltelio.market.data.database;

import android.net.Uri;
import android.provider.BaseColumns;

public interface SuggestContract extends BaseColumns {

    String COL_APP_ID = "id";

    String COL_TYPE = "type";

    Uri CONTENT_URI = Uri.parse(DatabaseHelper.BASE_PATH + DatabaseHelper.SUGGEST);

}
