/*
 * Sends a block of update info to Post.aspx with Act=GetAppUpdateCount and sets requestType to 2.
 * The text passes through unchanged, except that null becomes "null".
 */
package cn.raltelio.market.request;

import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

public class AppUpdateCountRequest extends ApiRequest {

	public AppUpdateCountRequest(Class<? extends ApiResponse> responseClass, String updateInfo) {
		this.responseClass = responseClass;
		path = "Post.aspx";
		
		params.put("Act", "GetAppUpdateCount");
		params.put("UpdateInfo", "" + updateInfo);
		
		requestType = 2;
	}
}
