package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 文件名
 */
public class NameTask extends RequestTask {

	private String name;
	
	/**
	 * Name is stored as given; null is not rejected.
	 */
	public NameTask(String name){
		this.name = name;
	}
	
	public String getName(){
		return this.name;
	}
}
