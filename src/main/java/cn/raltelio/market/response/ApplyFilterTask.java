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
		// Only transport errors skip; the message is stored even when the code is nonzero.
		if(this.getSource() != TaskThread.ErrorType.NONE){
			return;
		}
		
		AppPreferences.setAppUpdateFilter(context, this.getResponse().getMessage());
	}
}
