/*
 * Empty RequestTask subclass; all behavior comes from RequestTask itself.
 */
package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 应用详情
 */
public class AppViewTask extends RequestTask {

	public AppViewTask() {
	}
}
