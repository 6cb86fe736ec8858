/*
 * Parses a JSON array of gift objects into GiftInfo items through GiftInfo.setData.
 */
package cn.raltelio.market.data.gift;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import cn.raltelio.market.util.http.request.ApiResponse;

public class GiftList extends ApiResponse implements Serializable {
	private List<GiftInfo> gifts = new ArrayList<GiftInfo>();

	public List<GiftInfo> getGifts() {
		return gifts;
	}

	@Override
	public void setData(String data) throws JSONException {
		// Appends to the existing list, so a second call accumulates items. A failing element
		// throws after the earlier items have been added.
		JSONArray ja = new JSONArray(data);
		for (int i = 0; i < ja.length(); i++) {
			GiftInfo gi = new GiftInfo();
			gi.setData(ja.getString(i));
			gifts.add(gi);
		}
	}

}
