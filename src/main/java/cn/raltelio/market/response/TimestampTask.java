package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 时间戳
 */
public class TimestampTask extends RequestTask {

	private long timestamp;
	
	/**
	 * The timestamp is stored as given; it is not validated.
	 */
	public TimestampTask(long timestamp){
		this.timestamp = timestamp;
	}
	
	public long getTimestamp(){
		return this.timestamp;
	}
}
