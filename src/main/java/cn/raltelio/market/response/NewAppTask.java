/*
 * Adds nothing to RequestTask: no fields, no overrides, empty constructor.
 */
package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 新游戏
 */
public class NewAppTask extends RequestTask {

	public NewAppTask() {
	}
}
