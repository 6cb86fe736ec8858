/*
 * Paged request task whose page starts at 1 and changes only through setPage; it has no getter or
 * response handling.
 */
package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 开发商的应用列表
 */
public class AppListByCpTask extends RequestTask {

	private int page;
	
	public AppListByCpTask() {
		// Defaults to 1 until setPage is called.
		this.page = 1;
	}
	
	public void setPage(int page){
		this.page = page;
	}
}
