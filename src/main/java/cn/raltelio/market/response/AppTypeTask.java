/*
 * Adds no behavior to RequestTask beyond an empty no-argument constructor.
 */
package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 应用分类列表
 */
public class AppTypeTask extends RequestTask {

	public AppTypeTask(){
		
	}
}
