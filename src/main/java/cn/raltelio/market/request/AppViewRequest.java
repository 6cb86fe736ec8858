/*
 * Requests the AppView.aspx page for a single app id, with no user or paging fields.
 */
package cn.raltelio.market.request;

import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

public class AppViewRequest extends ApiRequest {

	public AppViewRequest(Class<? extends ApiResponse> responseClass, long appId) {
		this.responseClass = responseClass;
		path = "AppView.aspx";
		
		params.put("AppId", "" + appId);
	}
}
