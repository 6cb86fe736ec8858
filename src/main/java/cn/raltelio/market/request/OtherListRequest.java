/*
 * Requests related apps from OtherList.aspx for an app id, view id and type id, all sent as
 * decimal text with no user field.
 */
package cn.raltelio.market.request;

import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

public class OtherListRequest extends ApiRequest {

	public OtherListRequest(Class<? extends ApiResponse> responseClass, long appId, long viewId, long typeId) {
		this.responseClass = responseClass;
		path = "OtherList.aspx";
		
		params.put("AppId", "" + appId);
		params.put("ViewId", "" + viewId);
		params.put("TypeId", "" + typeId);
	}
}
