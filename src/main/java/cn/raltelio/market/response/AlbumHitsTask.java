/*
 * Records an album hit locally by inserting a type-4 SuggestDao record with the constructor's
 * expireTime. prepare checks in order: transport error, then interrupt, then response code, and
 * reads getResponse only after the first two pass.
 */
package cn.raltelio.market.response;

import android.content.Context;

import cn.raltelio.market.data.database.SuggestDao;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.TaskThread;

/**
 * 专题顶(记录类型4)
 */
public class AlbumHitsTask extends RequestTask {

	/**
	 * Passed unchanged to SuggestDao.insertSuggest; no getter exposes it.
	 */
	private long expireTime;
	
	public AlbumHitsTask(long expireTime) {
		this.expireTime = expireTime;
	}
	
	@Override
	public void prepare(Context context) {	
		// This also skips when interrupted; Thread.interrupted() clears the interrupt flag.
		if(this.getError() != TaskThread.ErrorType.NONE || Thread.interrupted()){
			return;
		}
		
		if(this.getResponse().getCode() == 0){
			// Writes a type-4 suggest record only when the response code is 0.
			SuggestDao.insertSuggest(context, this.expireTime, 4);
		}
	}
}
