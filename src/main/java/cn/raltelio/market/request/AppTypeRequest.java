/*
 * Requests app type listings from AppType.aspx for a class, style and language, sending userId and
 * the device SDK level. Unlike the list requests, it sends no Login flag.
 */
package cn.raltelio.market.request;

import android.os.Build;

import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

public class AppTypeRequest extends ApiRequest {

	public AppTypeRequest(Class<? extends ApiResponse> responseClass,
			String userId, int classId, int style, String language) {
		this.responseClass = responseClass;
		path = "AppType.aspx";
		
		params.put("UserId", "" + userId);
		params.put("ClassId", "" + classId);
		params.put("Style", "" + style);
		params.put("Language", "" + language);
		params.put("SdkVersion", "" + Build.VERSION.SDK_INT);
	}
}
