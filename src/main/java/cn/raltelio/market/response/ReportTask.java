package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 状态:上报
 */
public class ReportTask extends RequestTask{

	/**
	 * Status marker only; behaviour is all inherited from RequestTask.
	 */
	public ReportTask() {
	}
}
