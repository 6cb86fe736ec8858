/*
 * Holds one gift package record parsed from a JSON object by setData. The record includes its
 * counts, its validity text and its gift code, and is exposed through getters only.
 */
package cn.raltelio.market.data.gift;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import cn.raltelio.market.util.http.request.ApiResponse;

/**
 * 礼包信息
 * 
 */
public class GiftInfo extends ApiResponse implements Serializable {
	private int giftId;// 礼包Id
	private int gameId;// 所属的游戏Id
	/**
	 * The string fields have no initial value, so each stays null when its key is missing or JSON
	 * null, unlike the "" defaults used by the other records here.
	 */
	private String icon;// 礼包图标
	private String name;// 礼包名字
	private String packageName;// 包名
	private String content;// 礼包介绍
	private String manuals;// 礼包说明
	/**
	 * Both total and surplus stay 0 when absent, so a missing Surplus reads the same as a surplus
	 * of 0.
	 */
	private int total;// 礼包总数
	private int surplus;// 礼包余量
	private String validDate;// 礼包有效期
	private String giftCode;//礼包序列号

	public int getGiftId() {
		return giftId;
	}

	public int getGameId() {
		return gameId;
	}

	public String getIcon() {
		return icon;
	}

	public String getName() {
		return name;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getContent() {
		return content;
	}

	public String getManuals() {
		return manuals;
	}

	public int getTotal() {
		return total;
	}

	public int getSurplus() {
		return surplus;
	}

	public String getValidDate() {
		return validDate;
	}

	@Override
	public void setData(String data) throws JSONException {
		// Keys that are missing or JSON null leave the field unchanged, and malformed text throws
		// JSONException.
		JSONObject jo = new JSONObject(data);
		if (!jo.isNull("GiftId")) {
			giftId = jo.getInt("GiftId");
		}
		if (!jo.isNull("GameId")) {
			gameId = jo.getInt("GameId");
		}
		if (!jo.isNull("Icon")) {
			icon = jo.getString("Icon");
		}
		if (!jo.isNull("Name")) {
			name = jo.getString("Name");
		}
		if (!jo.isNull("PackageName")) {
			packageName = jo.getString("PackageName");
		}
		// The introduction is read from the key "vContent", not "Content".
		if (!jo.isNull("vContent")) {
			content = jo.getString("vContent");
		}
		if (!jo.isNull("Manuals")) {
			manuals = jo.getString("Manuals");
		}
		if (!jo.isNull("Total")) {
			total = jo.getInt("Total");
		}
		if (!jo.isNull("Surplus")) {
			surplus = jo.getInt("Surplus");
		}
		if (!jo.isNull("ValidDate")) {
			validDate = jo.getString("ValidDate");
		}
		if (!jo.isNull("GiftCode")) {
			giftCode = jo.getString("GiftCode");
		}
	}

	public String getGiftCode() {
		return giftCode;
	}

}
