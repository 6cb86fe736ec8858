/*
 * Asks Post.aspx for the app id that matches a package name; unlike the other fields, packageName
 * is stored as given rather than through string concatenation.
 */
package cn.raltelio.market.request;

import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

public class AppIdRequest extends ApiRequest {

	public AppIdRequest(Class<? extends ApiResponse> responseClass, String packageName) {
		this.responseClass = responseClass;
		path = "Post.aspx";
		
		params.put("Act", "GetAppId");
		params.put("PackageName", packageName);
	}
}
