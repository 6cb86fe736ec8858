/*
 * Reports the end of a download to Count.aspx. It sends the same app, class and user fields as
 * DownStartRequest, with Act=DownEnd and no Login flag.
 */
package cn.raltelio.market.request;

import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

public class DownEndRequest extends ApiRequest {

	public DownEndRequest(Class<? extends ApiResponse> responseClass, long appId, long classId, String userId) {
		this.responseClass = responseClass;
		path = "Count.aspx";
		
		params.put("Act", "DownEnd");
		params.put("AppId", "" + appId);
		params.put("UserId", "" + userId);
		params.put("ClassId", "" + classId);
	}
	
}
