/*
 * RequestTask subclass with an empty constructor and no overrides.
 */
package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 领取兑换码
 */
public class GiftCodeTask extends RequestTask{

	public GiftCodeTask() {
	}
}
