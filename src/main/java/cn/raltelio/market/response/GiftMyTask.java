package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 我的礼包
 */
public class GiftMyTask extends RequestTask {

	private int concurrency;
	
	public GiftMyTask(){
		// Defaults to 1 until setConcurrency overrides it.
		this.concurrency = 1;
	}
	
	public void setConcurrency(int concurrency){
		this.concurrency = concurrency;
	}
	
}
