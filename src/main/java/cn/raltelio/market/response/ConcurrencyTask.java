package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 并发下载数
 */
public class ConcurrencyTask extends RequestTask {

	private int concurrency;
	
	public ConcurrencyTask(){
		// Defaults to 1 until setConcurrency overrides it.
		this.concurrency = 1;
	}
	
	public void setConcurrency(int concurrency){
		this.concurrency = concurrency;
	}
	
}
