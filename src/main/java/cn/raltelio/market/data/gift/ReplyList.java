/*
 * Parses a JSON array of reply objects into CommentReply items through CommentReply.setData.
 */
package cn.raltelio.market.data.gift;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import cn.raltelio.market.util.http.request.ApiResponse;

public class ReplyList extends ApiResponse implements Serializable {
	private List<CommentReply> replies = new ArrayList<CommentReply>();

	public List<CommentReply> getReplies() {
		return replies;
	}

	@Override
	public void setData(String data) throws JSONException {
		// Appends without clearing, so calling this again adds to the list. A JSONException stops
		// the loop with the earlier replies kept.
		JSONArray ja = new JSONArray(data);
		for (int i = 0; i < ja.length(); i++) {
			CommentReply cr = new CommentReply();
			cr.setData(ja.getString(i));
			replies.add(cr);
		}
	}

}
