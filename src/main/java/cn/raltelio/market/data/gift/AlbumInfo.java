/*
 * Holds one topic (album) record parsed from a JSON object by setData. It exposes the record's id,
 * icon, title and game count, and setAlbumId and setTitle let callers overwrite values afterward.
 */
package cn.raltelio.market.data.gift;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import cn.raltelio.market.util.http.request.ApiResponse;

/**
 * 网站专题信息
 * 
 */
public class AlbumInfo extends ApiResponse implements Serializable {
	private long albumId;
	private String icon = "";// 专题图标
	private String title = "";// 专题标题
	private int total;// 游戏数量

	public long getAlbumId() {
		return albumId;
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public int getTotal() {
		return total;
	}

	@Override
	public void setData(String data) throws JSONException {
		// Keys that are missing or JSON null leave the field as it is, so on a fresh object icon
		// and title stay "" and albumId and total stay 0. Malformed text throws JSONException from
		// the constructor.
		JSONObject jo = new JSONObject(data);
		if (!jo.isNull("AlbumId")) {
			albumId = jo.getLong("AlbumId");
		}
		if (!jo.isNull("Icon")) {
			icon = jo.getString("Icon");
		}
		if (!jo.isNull("Title")) {
			title = jo.getString("Title");
		}
		if (!jo.isNull("Total")) {
			total = jo.getInt("Total");
		}
	}

}
