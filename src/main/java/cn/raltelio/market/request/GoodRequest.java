/*
 * Sends a Good action for one item id to Post.aspx, with no user or login field attached.
 */
package cn.raltelio.market.request;

import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

/**
 * 点赞请求
 */
public class GoodRequest extends ApiRequest {
	
	public GoodRequest(Class<? extends ApiResponse> responseClass, long id) {
		this.responseClass = responseClass;
		path = "Post.aspx";
		
		params.put("Act", "Good");
		params.put("Id", "" + id);
	}
}
