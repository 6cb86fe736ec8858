/*
 * Requests one page of comments for an app and view from Comment.aspx in the given sort order,
 * with a login flag derived from userId.
 */
package cn.raltelio.market.request;

import cn.raltelio.market.util.text.StringUtils;
import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

public class CommentRequest extends ApiRequest {

	public CommentRequest(Class<? extends ApiResponse> responseClass, long appId, long viewId, long classId, String userId, int page, String sort) {
		this.responseClass = responseClass;
		path = "Comment.aspx";
		
		params.put("AppId", "" + appId);
		params.put("ClassId", "" + classId);
		params.put("ViewId", "" + viewId);
		// Login is 1 for a non-empty userId and 0 otherwise, while UserId is sent regardless, so a
		// null id travels as "null".
		int isLogin = StringUtils.isEmpty(userId)?0:1;
		params.put("Login", "" + isLogin);
		params.put("Sort", "" + sort);
		params.put("UserId", "" + userId);
		params.put("Page", "" + page);
	}
}
