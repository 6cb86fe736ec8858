/*
 * Fetches replies for one item from Post.aspx with Act=GetReply, identifying it by ReId rather
 * than the Id field that AddReplyRequest sends.
 */
package cn.raltelio.market.request;

import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

public class ReplyRequest extends ApiRequest {

	public ReplyRequest(Class<? extends ApiResponse> responseClass, long reId) {
		this.responseClass = responseClass;
		path = "Post.aspx";

		
		params.put("Act", "GetReply");
		params.put("ReId", "" + reId);
	}
}
