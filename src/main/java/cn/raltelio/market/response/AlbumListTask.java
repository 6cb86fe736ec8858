/*
 * Request task for the album list that holds an index, fixed at construction and read back through
 * getIndex.
 */
package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 专题列表
 */
public class AlbumListTask extends RequestTask {
	
	private int index;
	
	/**
	 * Carries only an index; response handling is inherited.
	 */
	public AlbumListTask(int index){
		this.index = index;
	}
	
	public int getIndex(){
		return this.index;
	}
}
