/*
 * Builds a login for Login.aspx either from an OpenId or from a user name and password. Both
 * constructors set requestType to 2 and share no parameter fields.
 */
package cn.raltelio.market.request;

import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

/***
 * 
 * 登录请求
 * 
 */
public class LoginRequest extends ApiRequest {
	
	/** OpenId登录*/
	public LoginRequest(Class<? extends ApiResponse> responseClass, String openId) {
		this.responseClass = responseClass;
		path = "Login.aspx";
		
		params.put("OpenId", "" + openId);
		requestType = 2;
	}
	
	/** 用户帐号  */
	public LoginRequest(Class<? extends ApiResponse> responseClass, String userName, String password) {
		this.responseClass = responseClass;
		path = "Login.aspx";
		
		params.put("UserName", "" + userName);
		params.put("PassWord", "" + password);
		requestType = 2;
	}
}
