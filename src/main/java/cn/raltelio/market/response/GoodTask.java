package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 评论点赞
 */
public class GoodTask extends RequestTask {

	private long delay;
	
	/**
	 * The delay is stored as given; no range is enforced.
	 */
	public GoodTask(long delay){
		this.delay = delay;
	}
	
	public long getDelay(){
		return this.delay;
	}
}
