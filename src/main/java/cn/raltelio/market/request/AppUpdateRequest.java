/*
 * Requests AppUpdate.aspx for an update id given as text and sets requestType to 2.
 */
package cn.raltelio.market.request;

import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

public class AppUpdateRequest extends ApiRequest {

	public AppUpdateRequest(Class<? extends ApiResponse> responseClass, String updateId) {
		this.responseClass = responseClass;
		path = "AppUpdate.aspx";
		
		params.put("UpdateId", "" + updateId);
		requestType = 2;
	}
}
