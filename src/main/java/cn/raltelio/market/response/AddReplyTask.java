package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 发表回复
 */
public class AddReplyTask extends RequestTask {

	private long offset;
	
	/**
	 * The offset is stored as given; negative values are not rejected.
	 */
	public AddReplyTask(long offset){
		this.offset = offset;
	}
	
	public long getOffset(){
		return this.offset;
	}
}
