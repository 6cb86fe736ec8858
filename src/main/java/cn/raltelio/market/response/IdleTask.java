package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 状态:空闲
 */
public class IdleTask extends RequestTask {

	/**
	 * Status marker only: no fields and no response handling.
	 */
	public IdleTask() {
	}
}
