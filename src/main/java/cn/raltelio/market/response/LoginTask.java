/*
 * Plain RequestTask subclass; the only member is an empty constructor.
 */
package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 登录
 */
public class LoginTask extends RequestTask{

	public LoginTask() {
	}
}
