package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 专题详情
 */
public class AlbumViewTask extends RequestTask {

	private long timestamp;
	
	/**
	 * The timestamp is stored as given; it is not validated.
	 */
	public AlbumViewTask(long timestamp){
		this.timestamp = timestamp;
	}
	
	public long getTimestamp(){
		return this.timestamp;
	}
}
