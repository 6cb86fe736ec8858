/*
 * Parses one user comment from a JSON object, including its nested replies. Each reply element is
 * passed to CommentReply.setData and collected into the replies list. replySurplus holds a count
 * supplied by the server alongside those replies, and checked is a local flag that setData never
 * touches.
 */
package cn.raltelio.market.data.gift;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.raltelio.market.util.http.request.ApiResponse;

/**
 * 用户评论
 * 
 */
public class CommentInfo extends ApiResponse implements Serializable {
	private long id;// 评论ID
	private String icon = "";// 玩家头像
	private String nickname = "";// 玩家昵称
	private String postDate = "";// 评论时间
	/**
	 * Defaults to 1 when the JSON has no Star value.
	 */
	private int star = 1;// 星级
	private String content = "";// 评论内容
	private String comeFrom = "";// 玩家所在地
	private int good;// 点赞数
	private int replySurplus;// 还有多少条回复没加载
	/**
	 * Filled only by setData. getReplies returns this same list object, so changes made through it
	 * affect this comment.
	 */
	private List<CommentReply> replies = new ArrayList<CommentReply>();
	private boolean checked;

	public void setGood(int good) {
		this.good = good;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isChecked() {
		return checked;
	}

	public long getId() {
		return id;
	}

	public String getIcon() {
		return icon;
	}

	public String getNickname() {
		return nickname;
	}

	public String getPostDate() {
		return postDate;
	}

	public int getStar() {
		return star;
	}

	public String getContent() {
		return content;
	}

	public String getComeFrom() {
		return comeFrom;
	}

	public int getGood() {
		return good;
	}

	public List<CommentReply> getReplies() {
		return replies;
	}

	public int getReplySurplus() {
		return replySurplus;
	}

	@Override
	public void setData(String data) throws JSONException {
		// Keys that are missing or JSON null keep the field's current value, and malformed text
		// throws JSONException.
		JSONObject jo = new JSONObject(data);
		if (!jo.isNull("Id")) {
			id = jo.getLong("Id");
		}
		if (!jo.isNull("Icon")) {
			icon = jo.getString("Icon");
		}
		if (!jo.isNull("Nickname")) {
			nickname = jo.getString("Nickname");
		}
		if (!jo.isNull("Content")) {
			content = jo.getString("Content");
		}
		if (!jo.isNull("PostDate")) {
			postDate = jo.getString("PostDate");
		}
		if (!jo.isNull("Star")) {
			star = jo.getInt("Star");
		}
		if (!jo.isNull("ComeFrom")) {
			comeFrom = jo.getString("ComeFrom");
		}
		if (!jo.isNull("Good")) {
			good = jo.getInt("Good");
		}
		if (!jo.isNull("ReplySurplus")) {
			replySurplus = jo.getInt("ReplySurplus");
		}
		if (!jo.isNull("Reply")) {
			// Each array element's text is parsed again by CommentReply.setData. Replies are
			// appended, so calling setData twice on one object doubles the list, and a bad element
			// throws JSONException after the earlier replies have already been added.
			JSONArray jas = jo.getJSONArray("Reply");
			for (int i = 0; i < jas.length(); i++) {
				CommentReply cr = new CommentReply();
				cr.setData(jas.getString(i));
				replies.add(cr);
			}
		}
	}

}
