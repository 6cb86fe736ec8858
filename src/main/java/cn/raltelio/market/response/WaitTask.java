package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 状态:等待
 */
public class WaitTask extends RequestTask {

	/**
	 * Status marker only: no fields and no response handling.
	 */
	public WaitTask() {
	}
}
