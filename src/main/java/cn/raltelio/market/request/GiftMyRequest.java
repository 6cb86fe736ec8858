/*
 * Builds a paged request for the Gift_My.aspx path, filling the response type, path and parameters
 * inherited from ApiRequest.
 */
package cn.raltelio.market.request;

import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

public class GiftMyRequest extends ApiRequest {

	public GiftMyRequest(Class<? extends ApiResponse> responseClass, int page, String userId) {
		this.responseClass = responseClass;
		path = "Gift_My.aspx";
		
		params.put("Page", "" + page);
		// String concatenation sends a null userId as the text "null" instead of throwing.
		params.put("UserId", "" + userId);
	}
}
