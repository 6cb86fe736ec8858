package cn.raltelio.market.response;

import android.content.Context;

import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.TaskThread;

/**
 *返回信息处理
 */
public class DownloadTask extends RequestTask {
	
	private int mode;	//0-默认(首页)
	private String tag2 = "";
	/**
	 * Defaults to 1 until setRetryCount overrides it.
	 */
	private int retryCount = 1;
	
	public DownloadTask(int mode){
		this.mode = mode;
	}
	
	public int getMode(){
		return this.mode;
	}
	
	public void setRetryCount(int retryCount){
		this.retryCount = retryCount;
	}
	
	@Override
	public void prepare(Context context) {	
		// A transport error or a nonzero code leaves the cached home list untouched.
		if(this.getSource() != TaskThread.ErrorType.NONE || this.getResponse().getCode() != 0){
			return;
		}
		
		// Only mode 0 with page index 0 or 1 overwrites the cached home list.
		if(this.mode == 0 && this.getResponse().getPageIndex() <= 1){
			AppPreferences.setHomeApp(context, this.getUrl());
		}
	}
	
	public void setTag2(String tag2){
		this.tag2 = tag2;
	}
	
	/**
	 * Returns tag2, which defaults to an empty string rather than null.
	 */
	public String getTag(){
		return this.tag2;
	}
}
