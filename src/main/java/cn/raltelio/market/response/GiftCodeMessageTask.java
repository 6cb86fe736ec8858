/*
 * Request task holding one gift id, fixed at construction and read through getGiftId; the field is
 * package-visible.
 */
package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 兑换码消息
 */
public class GiftCodeMessageTask extends RequestTask {

	int giftId;
	
	/**
	 * The gift id is stored as given; negative values are not rejected.
	 */
	public GiftCodeMessageTask(int giftId){
		this.giftId = giftId;
	}
	
	public int getGiftId(){
		return this.giftId;
	}
}
