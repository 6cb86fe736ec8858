/*
 * Request task with no fields or response handling of its own.
 */
package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

public class OtherListTask extends RequestTask {

	/**
	 * Marker task; it adds nothing to RequestTask.
	 */
	public OtherListTask() {

	}
}
