package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 数量
 */
public class CountTask extends RequestTask {

	int count;
	
	/**
	 * The count is stored as given; negative values are not rejected.
	 */
	public CountTask(int count){
		this.count = count;
	}
	
	public int getCount(){
		return this.count;
	}
}
