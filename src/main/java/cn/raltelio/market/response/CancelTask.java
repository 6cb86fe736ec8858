package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 状态:取消
 */
public class CancelTask extends RequestTask{

	/**
	 * Status marker only: no fields and no response handling.
	 */
	public CancelTask() {
	}
}
