/*
 * Sends a Love action for one app to Post.aspx, carrying only the app id.
 */
package cn.raltelio.market.request;

import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

public class AppLoveRequest extends ApiRequest {

	public AppLoveRequest(Class<? extends ApiResponse> responseClass, long appId) {
		this.responseClass = responseClass;
		path = "Post.aspx";
		
		params.put("Act", "Love");
		params.put("AppId", "" + appId);
	}
}
