/*
 * Builds the general app list query for AppList.aspx from page, type, class, style, sort, language
 * and search key. It adds the login flag and the device SDK level, and switches requestType only
 * when a key is present.
 */
package cn.raltelio.market.request;

import android.os.Build;

import cn.raltelio.market.util.text.StringUtils;
import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

public class AppListRequest extends ApiRequest {

    public AppListRequest(Class<? extends ApiResponse> responseClass, String userId, int page, long typeId, long classId, long style, String sort, String language, String key) {
        this.responseClass = responseClass;
        path = "AppList.aspx";

        params.put("UserId", "" + userId);
        int isLogin = StringUtils.isEmpty(userId) ? 0 : 1;
        params.put("Login", "" + isLogin);
        params.put("Page", "" + page);
        params.put("TypeId", "" + typeId);
        params.put("ClassId", "" + classId);
        params.put("Style", "" + style);
        params.put("Sort", "" + sort);
        params.put("Language", "" + language);
        params.put("Key", "" + key);
        // SDK_INT is the API level of the running device, read when the request is constructed.
        params.put("SdkVersion", "" + Build.VERSION.SDK_INT);

        // Only a non-empty key sets requestType to 2. An empty key keeps the inherited value,
        // while a key such as "chat" sets 2; the Key field is sent in both cases.
        if (!StringUtils.isEmpty(key)) {
            requestType = 2;
        }
    }
}
