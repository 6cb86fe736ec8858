/*
 * Turns a JSON array string into AppInfo objects, one per element, each parsed by AppInfo.setData
 * from that element's string. getApps hands out the live list, so callers that remove entries
 * change the response itself.
 */
package cn.raltelio.market.data.gift;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import cn.raltelio.market.util.http.request.ApiResponse;

public class AppList extends ApiResponse implements Serializable {
	private List<AppInfo> apps = new ArrayList<AppInfo>();

	public List<AppInfo> getApps() {
		return apps;
	}

	/**
	 * Each array element goes through AppInfo.setData and is appended, and earlier apps are kept
	 * across calls.
	 */
	@Override
	public void setData(String data) throws JSONException {
		JSONArray ja = new JSONArray(data);
		for (int i = 0; i < ja.length(); i++) {
			AppInfo ai = new AppInfo();
			ai.setData(ja.getString(i));
			apps.add(ai);
		}
	}

}
