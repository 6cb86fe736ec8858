/*
 * Reads a user id string from the "UserId" key of a JSON object; the id stays null when that key
 * is missing or JSON null.
 */
package cn.raltelio.market.data.gift;

import org.json.JSONException;
import org.json.JSONObject;

import cn.raltelio.market.util.http.request.ApiResponse;

/**
 * 用户信息类
 * 
 */
public class UserInfo extends ApiResponse {
	private String userId;// 用户ID

	public String getUserId() {
		return userId;
	}

	@Override
	public void setData(String data) throws JSONException {
		JSONObject jo = new JSONObject(data);
		if (!jo.isNull("UserId")) {
			userId = jo.getString("UserId");
		}
	}
	
	
}
