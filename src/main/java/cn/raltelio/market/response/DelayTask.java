package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 延迟时间
 */
public class DelayTask extends RequestTask {

	private long delay;
	
	/**
	 * The delay is stored as given; no range is enforced.
	 */
	public DelayTask(long delay){
		this.delay = delay;
	}
	
	public long getDelay(){
		return this.delay;
	}
}
