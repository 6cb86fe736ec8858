package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 礼包列表
 */
public class GiftTask extends RequestTask {

	private int timeout;
	
	public GiftTask(){
		// Defaults to 1 until setTimeout overrides it.
		this.timeout = 1;
	}
	
	public void setTimeout(int timeout){
		this.timeout = timeout;
	}
	
}
