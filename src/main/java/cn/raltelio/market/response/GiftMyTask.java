/*
 * Paged request task whose page starts at 1 and changes only through setPage; it has no getter.
 */
package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 我的礼包
 */
public class GiftMyTask extends RequestTask {

	private int page;
	
	public GiftMyTask(){
		// Defaults to 1 until setPage overrides it.
		this.page = 1;
	}
	
	public void setPage(int page){
		this.page = page;
	}
	
}
