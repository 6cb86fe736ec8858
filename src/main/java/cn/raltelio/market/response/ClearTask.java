package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 清空项目
 */
public class ClearTask extends RequestTask {

	/**
	 * Marker task only; it carries no data of its own.
	 */
	public ClearTask() {
	}
}
