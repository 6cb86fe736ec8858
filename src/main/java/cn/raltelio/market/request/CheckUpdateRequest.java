/*
 * Checks for an update; its path is a complete address on another host rather than a bare page
 * name like the other requests.
 */
package cn.raltelio.market.request;

import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

public class CheckUpdateRequest extends ApiRequest {

	public CheckUpdateRequest(Class<? extends ApiResponse> responseClass) {
		this.responseClass = responseClass;
		path = "http://m.market-site.example/CheckUpdate.aspx";
	}
}
