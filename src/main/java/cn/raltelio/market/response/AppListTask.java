/*
 * Request task for app lists, set up with a mode, a keyword and a page. Its prepare step keeps the
 * cached home list in AppPreferences current, writing the raw body there after a successful
 * first-page load in mode 0.
 */
package cn.raltelio.market.response;

import android.content.Context;

import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.TaskThread;

/**
 *应用列表
 */
public class AppListTask extends RequestTask {
	
	private int mode;	//0-默认(首页)
	private String keyword = "";
	/**
	 * Defaults to 1 until setPage overrides it.
	 */
	private int page = 1;
	
	public AppListTask(int mode){
		this.mode = mode;
	}
	
	public int getMode(){
		return this.mode;
	}
	
	public void setPage(int page){
		this.page = page;
	}
	
	@Override
	public void prepare(Context context) {	
		// A transport error or a nonzero code leaves the cached home list untouched.
		if(this.getError() != TaskThread.ErrorType.NONE || this.getResponse().getCode() != 0){
			return;
		}
		
		// Only mode 0 with page index 0 or 1 overwrites the cached home list.
		if(this.mode == 0 && this.getResponse().getPageIndex() <= 1){
			AppPreferences.setHomeApp(context, this.getBody());
		}
	}
	
	public void setKeyword(String keyword){
		this.keyword = keyword;
	}
	
	/**
	 * Returns the keyword, which defaults to an empty string rather than null.
	 */
	public String getKeyword(){
		return this.keyword;
	}
}
