/*
 * Request task that holds the id of the comment being replied to, fixed at construction and read
 * through getCommentId.
 */
package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 发表回复
 */
public class AddReplyTask extends RequestTask {

	private long commentId;
	
	/**
	 * The comment id is stored as given; negative values are not rejected.
	 */
	public AddReplyTask(long commentId){
		this.commentId = commentId;
	}
	
	public long getCommentId(){
		return this.commentId;
	}
}
