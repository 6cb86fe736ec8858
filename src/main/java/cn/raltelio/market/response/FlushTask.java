package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * Flush Handler
 */
public class FlushTask extends RequestTask {

	/**
	 * Marker task only; it carries no data of its own.
	 */
	public FlushTask() {
	}
}
