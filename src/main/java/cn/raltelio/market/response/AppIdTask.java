/*
 * Request task holding one name string, fixed at construction and read back through getName.
 */
package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 按包名取应用ID
 */
public class AppIdTask extends RequestTask {

	private String name;
	
	/**
	 * Name is stored as given; null is not rejected.
	 */
	public AppIdTask(String name){
		this.name = name;
	}
	
	public String getName(){
		return this.name;
	}
}
