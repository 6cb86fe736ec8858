/*
 * Carries the state of one request: the raw body, an error kind that is NONE until setError is
 * called, an error message, a tag and the parsed ApiResponse. parseResponse creates the response
 * by reflection from the given class, so that class needs an accessible no-argument constructor;
 * it then lets the new object parse the JSON. createTime is fixed when the object is built and is
 * what RequestManager matches on.
 */
package cn.raltelio.market.util.http.request;

import android.content.Context;

import cn.raltelio.market.util.result.TaskThread;

import java.io.Serializable;

import org.json.JSONException;

/**
 * 描述: 请求任务
 */
public class RequestTask implements Serializable{

	private String body;
	private TaskThread.ErrorType error = TaskThread.ErrorType.NONE;
	private ApiResponse response;
	/**
	 * The error message starts as an empty string, not null.
	 */
	private String errorMessage = "";
	private String tag;
	private long createTime = System.currentTimeMillis();
	
	public void prepare(Context context){
		
	}
	
	public void setError(TaskThread.ErrorType error){
		this.error = error;
	}
	
	/**
	 * The response field is replaced before parsing, so when parseJson throws, getResponse returns
	 * a partly filled object.
	 */
	public void parseResponse(Class<? extends ApiResponse> responseClass, String jsonStr) throws IllegalAccessException, InstantiationException, JSONException {
		this.response = responseClass.newInstance();
		response.parseJson(jsonStr);
	}
	
	public void setErrorMessage(String errorMessage){
		this.errorMessage = errorMessage;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public TaskThread.ErrorType getError(){
		return error;
	}

	public void setBody(String body) {
		this.body = body;
	}
	
	public String getErrorMessage(){
		return errorMessage;
	}

	public ApiResponse getResponse() {
		return response;
	}

	public String getBody() {
		return body;
	}

	
}
