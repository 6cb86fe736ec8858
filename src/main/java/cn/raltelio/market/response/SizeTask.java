package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 下载文件大小
 */
public class SizeTask extends RequestTask {

	private long size;
	
	/**
	 * Size is set once here and has no getter.
	 */
	public SizeTask(long size){
		this.size = size;
	}
}
