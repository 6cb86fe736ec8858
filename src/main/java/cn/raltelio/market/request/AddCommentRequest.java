/*
 * Builds a comment submission for Post.aspx. The app id, class id, user, star rating, text,
 * version, view id and device model from Build.MODEL all go into the inherited params map.
 * requestType is then set to 2.
 */
package cn.raltelio.market.request;

import android.os.Build;

import cn.raltelio.market.util.text.StringUtils;
import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

public class AddCommentRequest extends ApiRequest {
	
	public AddCommentRequest(Class<? extends ApiResponse> responseClass, long appId, long classId, String userId, String content, int star, String version, long viewId) {
		this.responseClass = responseClass;
		path = "Post.aspx";
		
		params.put("Act", "AddComment");
		
		params.put("AppId",  "" + appId);
		params.put("ClassId",  "" + classId);
		// Login is 1 when userId is non-empty and 0 otherwise, and UserId is still sent either
		// way. The concatenation turns a null userId into the text "null".
		int isLogin = StringUtils.isEmpty(userId)?0:1;
		params.put("Login",  "" + isLogin);
		params.put("UserId",  "" + userId);
		params.put("Star",  "" + star);
		params.put("Content",  "" + content);
		params.put("Version",  "" + version);
		
		params.put("Phone",  "" + Build.MODEL);
		params.put("ViewId",  "" + viewId);
		requestType = 2;
	}
}
