package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 回退次数
 */
public class LevelTask extends RequestTask {

	private int level;
	
	public LevelTask() {
		// Defaults to 1 until setLevel is called.
		this.level = 1;
	}
	
	public void setLevel(int level){
		this.level = level;
	}
}
