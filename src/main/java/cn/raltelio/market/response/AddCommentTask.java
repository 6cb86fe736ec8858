/*
 * RequestTask subclass adding nothing; it declares only an empty constructor.
 */
package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 发表评论
 */
public class AddCommentTask extends RequestTask {

	public AddCommentTask() {
	}
}
