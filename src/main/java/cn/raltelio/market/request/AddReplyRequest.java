/*
 * Builds a reply to an existing item on Post.aspx, identified by id. It carries the user, a login
 * flag and the text, and sets requestType to 2.
 */
package cn.raltelio.market.request;

import cn.raltelio.market.util.text.StringUtils;
import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

public class AddReplyRequest extends ApiRequest {

	public AddReplyRequest(Class<? extends ApiResponse> responseClass, long id,	String userId, String content) {
		this.responseClass = responseClass;
		path = "Post.aspx";
		
		params.put("Act", "AddReply");
		params.put("Id", "" + id);
		// The Login flag follows userId: a non-empty id gives 1 and an empty one gives 0.
		int isLogin = StringUtils.isEmpty(userId)?0:1;
		params.put("Login", "" + isLogin);
		params.put("UserId", "" + userId);
		params.put("Content", "" + content);
		requestType = 2;
	}

}
