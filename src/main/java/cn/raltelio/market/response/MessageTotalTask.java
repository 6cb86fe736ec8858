/*
 * Empty constructor only; request handling is inherited from RequestTask.
 */
package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 消息总数
 */
public class MessageTotalTask extends RequestTask {

	public MessageTotalTask() {
	}
}
