/*
 * Parses a JSON array of category objects into TypeInfo items through TypeInfo.setData.
 */
package cn.raltelio.market.data.gift;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import cn.raltelio.market.util.http.request.ApiResponse;

public class TypeList extends ApiResponse implements Serializable {
	private List<TypeInfo> types = new ArrayList<TypeInfo>();

	public List<TypeInfo> getTypes() {
		return types;
	}

	@Override
	public void setData(String data) throws JSONException {
		// Appends to the existing list, so repeated calls accumulate. A failing element throws
		// after the earlier items have been added.
		JSONArray ja = new JSONArray(data);
		for (int i = 0; i < ja.length(); i++) {
			TypeInfo info = new TypeInfo();
			info.setData(ja.getString(i));
			types.add(info);
		}
	}

}
