/*
 * Parses a JSON array of comments into CommentInfo items, each built by CommentInfo.setData, and
 * carries a checked flag that parsing leaves untouched.
 */
package cn.raltelio.market.data.gift;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import cn.raltelio.market.util.http.request.ApiResponse;

/**
 * 评论集合
 * 
 */
public class CommentList extends ApiResponse implements Serializable {
	private List<CommentInfo> comments = new ArrayList<CommentInfo>();
	private boolean checked;

	public List<CommentInfo> getComments() {
		return comments;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setData(String data) throws JSONException {
		// Appends without clearing, so repeated calls accumulate comments. A JSONException partway
		// through keeps the items added before it.
		JSONArray ja = new JSONArray(data);
		for (int i = 0; i < ja.length(); i++) {
			CommentInfo gi = new CommentInfo();
			gi.setData(ja.getString(i));
			comments.add(gi);
		}
	}

}
