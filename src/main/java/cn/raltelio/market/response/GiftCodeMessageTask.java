package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 兑换码消息
 */
public class GiftCodeMessageTask extends RequestTask {

	int count;
	
	/**
	 * The count is stored as given; negative values are not rejected.
	 */
	public GiftCodeMessageTask(int count){
		this.count = count;
	}
	
	public int getCount(){
		return this.count;
	}
}
