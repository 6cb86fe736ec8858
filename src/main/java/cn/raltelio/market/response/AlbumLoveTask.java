/*
 * Records an album love locally. prepare checks the transport error first, then the interrupt
 * flag, and reads the response code only after both pass, so a failed or interrupted request
 * writes nothing.
 */
package cn.raltelio.market.response;

import android.content.Context;

import cn.raltelio.market.data.database.SuggestDao;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.TaskThread;

/**
 *专题喜欢(记录类型5)
 */
public class AlbumLoveTask extends RequestTask {
	
	/**
	 * Fixed at construction; prepare passes it to SuggestDao.insertSuggest, and getCutoffTime
	 * reads it back.
	 */
	private long cutoffTime;
	
	public AlbumLoveTask(long cutoffTime){
		this.cutoffTime = cutoffTime;
	}
	
	public long getCutoffTime(){
		return this.cutoffTime;
	}
	
	@Override
	public void prepare(Context context) {	
		// This also skips when interrupted; Thread.interrupted() clears the interrupt flag.
		if(this.getError() != TaskThread.ErrorType.NONE || Thread.interrupted()){
			return;
		}
		
		if(this.getResponse().getCode() == 0){
			// Writes a type-5 suggest record keyed by cutoffTime, only when the code is 0.
			SuggestDao.insertSuggest(context, this.cutoffTime, 5);
		}
	}
}
