package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 状态:重新下载
 */
public class RetryTask extends RequestTask{

	/**
	 * Status marker only; there is nothing to configure.
	 */
	public RetryTask() {
	}
}
