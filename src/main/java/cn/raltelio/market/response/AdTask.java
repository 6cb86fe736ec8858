/*
 * After a home-ad request, prepare saves the raw response body as the home ad in AppPreferences,
 * but only for a clean result. The error check runs first, so getResponse is read only once the
 * request succeeded.
 */
package cn.raltelio.market.response;

import android.content.Context;

import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.TaskThread;

/**
 * 首页广告处理
 */
public class AdTask extends RequestTask {

	/**
	 * Marker task: the ad handling happens in prepare below.
	 */
	public AdTask() {
	}
	
	@Override
	public void prepare(Context context) {	
		// Only a response with no transport error and code 0 replaces the stored home ad.
		if(this.getError() != TaskThread.ErrorType.NONE || this.getResponse().getCode() != 0){
			return;
		}
		
		AppPreferences.setHomeAd(context, this.getBody());
	}
}
