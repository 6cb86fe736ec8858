/*
 * Asks Post.aspx for a user's message total via Act=GetMessageTotal, sending only the user id and
 * no Login flag.
 */
package cn.raltelio.market.request;

import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

/**
 * 
 * 获取消息总数
 *
 */
public class MessageTotalRequest extends ApiRequest {
	
	public MessageTotalRequest(Class<? extends ApiResponse> responseClass, String userId) {
		this.responseClass = responseClass;
		path = "Post.aspx";
		
		params.put("Act", "GetMessageTotal");
		params.put("UserId", "" + userId);
	}
}
