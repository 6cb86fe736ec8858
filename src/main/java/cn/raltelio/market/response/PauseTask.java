package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 状态:下载暂停
 */
public class PauseTask extends RequestTask {

	/**
	 * Status marker only; behaviour is all inherited from RequestTask.
	 */
	public PauseTask() {
	}
}
