/*
 * No fields or overrides; RequestTask supplies all behavior here.
 */
package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 留言反馈
 */
public class GuestBookTask extends RequestTask {

	public GuestBookTask (){
		
	}
}
