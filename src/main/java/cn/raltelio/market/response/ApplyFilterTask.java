package cn.raltelio.market.response;

import android.content.Context;

import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.TaskThread;

/**
 * 过滤更新应用处理
 */
public class ApplyFilterTask extends RequestTask {

	public ApplyFilterTask() {
	}
	
	@Override
	public void prepare(Context context) {	
		// Transport errors and nonzero codes skip: a refusal's message is no filter.
		if(this.getError() != TaskThread.ErrorType.NONE || this.getResponse().getCode() != 0){
			return;
		}
		
		AppPreferences.setAppUpdateFilter(context, this.getResponse().getMessage());
	}
}
