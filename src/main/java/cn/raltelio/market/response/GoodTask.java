/*
 * Request task holding the id of one comment, fixed at construction and read back through
 * getCommentId.
 */
package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 评论点赞
 */
public class GoodTask extends RequestTask {

	private long commentId;
	
	/**
	 * The comment id is stored as given; no range is enforced.
	 */
	public GoodTask(long commentId){
		this.commentId = commentId;
	}
	
	public long getCommentId(){
		return this.commentId;
	}
}
