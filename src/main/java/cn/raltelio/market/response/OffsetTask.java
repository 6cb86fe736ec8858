package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 文件开始偏移量
 */
public class OffsetTask extends RequestTask {

	private long offset;
	
	/**
	 * The offset is stored as given; negative values are not rejected.
	 */
	public OffsetTask(long offset){
		this.offset = offset;
	}
	
	public long getOffset(){
		return this.offset;
	}
}
