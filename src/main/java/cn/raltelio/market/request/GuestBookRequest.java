/*
 * Posts free feedback text to GuestBook.aspx and sets requestType to 2; a null content is sent as
 * the text "null".
 */
package cn.raltelio.market.request;

import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

/**
 * 意见反馈请求
 * 
 */
public class GuestBookRequest extends ApiRequest {

	public GuestBookRequest(Class<? extends ApiResponse> responseClass, String content) {
		this.responseClass = responseClass;
		path = "GuestBook.aspx";
		
		params.put("Content", "" + content);

		requestType = 2;
	}
}
