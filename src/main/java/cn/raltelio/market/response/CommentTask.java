/*
 * Request task for a comment list that carries a state value, read through getState. After the
 * request, prepare sets each returned CommentInfo's checked flag from SuggestDao. The flags are
 * written on the parsed response itself, so later readers of the response see them. A transport
 * error or a nonzero code leaves every flag as parsed.
 */
package cn.raltelio.market.response;

import android.content.Context;

import cn.raltelio.market.data.database.SuggestDao;
import cn.raltelio.market.data.gift.CommentInfo;
import cn.raltelio.market.data.gift.CommentList;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.TaskThread;

/**
 * 评论列表
 */
public class CommentTask extends RequestTask {

	private int state;
	
	public CommentTask(int state){
		this.state = state;
	}
	
	public int getState(){
		return this.state;
	}
	
	@Override
	public void prepare(Context context) {	
		if(this.getError() != TaskThread.ErrorType.NONE){
			return;
		}
		
		// The cast requires the response to be a CommentList.
		CommentList comments = (CommentList)this.getResponse();
		if(comments.getCode() == 0){
			for(CommentInfo comment : comments.getComments()){
				// An interrupt stops the loop and clears the flag; the remaining comments keep
				// their previous checked value.
				if(!Thread.interrupted()){
					// Checked is true when a type-2 suggest record exists for this comment id.
					comment.setChecked(SuggestDao.hasSuggest(context, comment.getId(), 2));
				}else{
					break;
				}
			}
		}
	}
}
