/*
 * RequestTask subclass whose only member is an empty constructor.
 */
package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 回复列表
 */
public class ReplyTask extends RequestTask{

	public ReplyTask() {
	}
}
