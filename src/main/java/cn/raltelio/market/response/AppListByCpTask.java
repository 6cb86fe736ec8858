package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 开发商的应用列表
 */
public class AppListByCpTask extends RequestTask {

	private int level;
	
	public AppListByCpTask() {
		// Defaults to 1 until setLevel is called.
		this.level = 1;
	}
	
	public void setLevel(int level){
		this.level = level;
	}
}
