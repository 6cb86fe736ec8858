/*
 * Declares only an empty constructor; everything else is inherited from RequestTask.
 */
package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 检查更新
 */
public class CheckUpdateTask extends RequestTask {

	public CheckUpdateTask() {
	}
}
