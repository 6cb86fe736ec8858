/*
 * Filters an AppList response in place, in the same way as AppUpdateCountTask: every app with a
 * type-3 SuggestDao record for its app id is removed. Readers of the response afterwards see only
 * the remaining apps. A transport error or a nonzero code leaves the list unchanged.
 */
package cn.raltelio.market.response;

import android.content.Context;

import cn.raltelio.market.data.database.SuggestDao;
import cn.raltelio.market.data.gift.AppInfo;
import cn.raltelio.market.data.gift.AppList;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.TaskThread;

import java.util.List;

/**
 * 应用更新列表, 去掉已忽略的应用
 */
public class AppUpdateTask extends RequestTask {

	public AppUpdateTask() {
	}
	
	@Override
	public void prepare(Context context) {	
		if(this.getError() != TaskThread.ErrorType.NONE){
			return;
		}
		
		// The cast requires the response parsed for this task to be an AppList.
		AppList appList = (AppList)this.getResponse();
		if(appList.getCode() == 0){
			List<AppInfo> appInfos = appList.getApps();
			// Thread.interrupted() clears the flag; on interrupt, the items not yet checked stay
			// in the list.
			for(int i = 0; i < appInfos.size() && !Thread.interrupted(); i++){
				AppInfo appInfo = appInfos.get(i);
				if(SuggestDao.hasSuggest(context, appInfo.getAppId(), 3)){
					appInfos.remove(appInfo);
					// The removal shifts later items left, so the same index is checked again.
					i--;
				}
			}
		}
	}
}
