/*
 * Asks Post.aspx for new apps relative to a timestamp text; lastDateTime is sent exactly as the
 * caller formats it.
 */
package cn.raltelio.market.request;

import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

public class NewAppRequest extends ApiRequest {

	public NewAppRequest(Class<? extends ApiResponse> responseClass, String lastDateTime) {
		this.responseClass = responseClass;
		path = "Post.aspx";
		
		params.put("Act", "GetNewApp");
		params.put("LastDateTime", "" + lastDateTime);
	}
}
