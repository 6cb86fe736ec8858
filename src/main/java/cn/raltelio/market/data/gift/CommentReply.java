/*
 * Holds one reply to a comment, filled either from a JSON object by setData or through its
 * setters.
 */
package cn.raltelio.market.data.gift;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import cn.raltelio.market.util.http.request.ApiResponse;

/**
 * 评论回复信息
 * 
 */
public class CommentReply extends ApiResponse implements Serializable {
	private String icon = "";// 玩家头像
	private String nickname = "";// 玩家昵称
	private String postDate = "";// 评论时间
	private String content = "";// 评论内容
	/**
	 * setData reads no key for this field, so it stays 0 unless setLikes is called.
	 */
	private int likes = 0;// 点赞

	public String getIcon() {
		return icon;
	}

	public void setLikes(int likes) {
		this.likes = likes;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPostDate() {
		return postDate;
	}

	public void setPostDate(String postDate) {
		this.postDate = postDate;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getLikes() {
		return likes;
	}

	@Override
	public void setData(String data) throws JSONException {
		// Keys that are missing or JSON null keep the current value, which on a fresh object is ""
		// for each string. The getters therefore return null only if a setter stored null.
		JSONObject jo = new JSONObject(data);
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
	}

}
