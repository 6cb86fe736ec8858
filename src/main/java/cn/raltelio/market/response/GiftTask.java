/*
 * Paged request task whose page starts at 1 and changes only through setPage; it has no getter.
 */
package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 礼包列表
 */
public class GiftTask extends RequestTask {

	private int page;
	
	public GiftTask(){
		// Defaults to 1 until setPage overrides it.
		this.page = 1;
	}
	
	public void setPage(int page){
		this.page = page;
	}
	
}
