package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 更新索引
 */
public class IndexTask extends RequestTask {
	
	private int index;
	
	/**
	 * Carries only an index; response handling is inherited.
	 */
	public IndexTask(int index){
		this.index = index;
	}
	
	public int getIndex(){
		return this.index;
	}
}
