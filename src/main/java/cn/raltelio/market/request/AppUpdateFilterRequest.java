/*
 * Calls AppUpdateFilter.aspx with no parameters and only names the reply class.
 */
package cn.raltelio.market.request;

import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

public class AppUpdateFilterRequest extends ApiRequest {

	public AppUpdateFilterRequest(Class<? extends ApiResponse> responseClass) {
		this.responseClass = responseClass;
		path = "AppUpdateFilter.aspx";
	}
}
