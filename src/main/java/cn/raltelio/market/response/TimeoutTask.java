package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 连接超时时间
 */
public class TimeoutTask extends RequestTask {

	private int timeout;
	
	public TimeoutTask(){
		// Defaults to 1 until setTimeout overrides it.
		this.timeout = 1;
	}
	
	public void setTimeout(int timeout){
		this.timeout = timeout;
	}
	
}
