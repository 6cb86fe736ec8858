/*
 * Parses a JSON array of album objects into AlbumInfo items, passing each element's text to
 * AlbumInfo.setData.
 */
package cn.raltelio.market.data.gift;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import cn.raltelio.market.util.http.request.ApiResponse;

public class AlbumList extends ApiResponse implements Serializable {
	private List<AlbumInfo> albums = new ArrayList<AlbumInfo>();

	public List<AlbumInfo> getAlbums() {
		return albums;
	}

	@Override
	public void setData(String data) throws JSONException {
		// Appends without clearing the list, so a second call adds to the earlier results. A
		// JSONException partway through leaves the items already added in place.
		JSONArray ja = new JSONArray(data);
		for (int i = 0; i < ja.length(); i++) {
			AlbumInfo ai = new AlbumInfo();
			ai.setData(ja.getString(i));
			albums.add(ai);
		}
	}

}
