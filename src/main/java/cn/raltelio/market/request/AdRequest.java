/*
 * Describes a call to the Ad.aspx page that has no parameters and stores the given reply class.
 */
package cn.raltelio.market.request;

import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

public class AdRequest extends ApiRequest {

	public AdRequest(Class<? extends ApiResponse> responseClass) {
		this.responseClass = responseClass;
		path = "Ad.aspx";
	}
}
