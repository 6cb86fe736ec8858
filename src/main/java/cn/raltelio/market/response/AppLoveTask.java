/*
 * Request task carrying a size value fixed at construction; it has no getter or response handling.
 */
package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 应用喜欢
 */
public class AppLoveTask extends RequestTask {

	private long size;
	
	/**
	 * Size is set once here and has no getter.
	 */
	public AppLoveTask(long size){
		this.size = size;
	}
}
