/*
 * Requests a page of newest apps for one CP id through AppList.aspx. It fixes TypeId, ClassId and
 * Style to -1 and Sort to new, and sends the device SDK level.
 */
package cn.raltelio.market.request;

import android.os.Build;

import cn.raltelio.market.util.text.StringUtils;
import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

public class AppListByCpRequest extends ApiRequest {

	public AppListByCpRequest(Class<? extends ApiResponse> responseClass, String userId, long cpId, int page) {
		this.responseClass = responseClass;
		path = "AppList.aspx";

		params.put("UserId", "" + userId);
		// The Login flag follows userId: 1 when the id is non-empty and 0 otherwise, while UserId
		// is sent regardless.
		int isLogin = StringUtils.isEmpty(userId) ? 0 : 1;
		params.put("Login", "" + isLogin);
		params.put("Page", "" + page);
		params.put("TypeId", "-1");
		params.put("ClassId", "-1");
		params.put("Style", "-1");
		params.put("Sort", "new");
		params.put("CPId", "" + cpId);
		params.put("SdkVersion", "" + Build.VERSION.SDK_INT);
	}
}
