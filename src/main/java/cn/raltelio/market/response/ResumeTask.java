package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 状态:下载继续
 */
public class ResumeTask extends RequestTask {

	/**
	 * Status marker only; behaviour is all inherited from RequestTask.
	 */
	public ResumeTask (){
		
	}
}
