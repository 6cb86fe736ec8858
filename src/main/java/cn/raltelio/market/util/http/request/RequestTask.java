package cn.raltelio.market.util.http.request;

import android.content.Context;

import cn.raltelio.market.util.result.TaskThread;

import java.io.Serializable;

import org.json.JSONException;

/**
 * 描述: 请求任务
 */
public class RequestTask implements Serializable{

	private String url;
	private TaskThread.ErrorType source = TaskThread.ErrorType.NONE;
	private ApiResponse response;
	/**
	 * Data starts as an empty string, not null.
	 */
	private String data = "";
	private String tag;
	/**
	 * Stamped at construction. RequestManager uses it to match a result to its tracked task.
	 */
	private long createTime = System.currentTimeMillis();
	
	public void prepare(Context context){
		
	}
	
	public void setSource(TaskThread.ErrorType source){
		this.source = source;
	}
	
	/**
	 * responseClass needs an accessible no-argument constructor. The response is replaced before
	 * parsing, so a JSONException leaves it partly filled.
	 */
	public void parseResponse(Class<? extends ApiResponse> responseClass, String jsonStr) throws IllegalAccessException, InstantiationException, JSONException {
		this.response = responseClass.newInstance();
		response.parseJson(jsonStr);
	}
	
	public void setData(String data){
		this.data = data;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public TaskThread.ErrorType getSource(){
		return source;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getData(){
		return data;
	}

	public ApiResponse getResponse() {
		return response;
	}

	public String getUrl() {
		return url;
	}

	
}
