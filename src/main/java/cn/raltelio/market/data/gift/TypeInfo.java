/*
 * Holds one category record parsed from a JSON object: its id, name, icon and app count.
 */
package cn.raltelio.market.data.gift;

import org.json.JSONException;
import org.json.JSONObject;

import cn.raltelio.market.util.http.request.ApiResponse;

public class TypeInfo extends ApiResponse {
	private long typeId;// 分类Id
	/**
	 * typeName and icon stay null when their keys are missing or JSON null, while typeId and
	 * appSum stay 0.
	 */
	private String typeName;// 分类名字
	private String icon;// 分类图标
	private int appSum;//分类下游戏数量

	public long getTypeId() {
		return typeId;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getIcon() {
		return icon;
	}

	public int getAppSum() {
		return appSum;
	}

	@Override
	public void setData(String data) throws JSONException {
		JSONObject jo = new JSONObject(data);
		if (!jo.isNull("TypeId")) {
			typeId = jo.getLong("TypeId");
		}
		if (!jo.isNull("TypeName")) {
			typeName = jo.getString("TypeName");
		}
		if (!jo.isNull("Icon")) {
			icon = jo.getString("Icon");
		}
		if (!jo.isNull("AppSum")) {
			appSum = jo.getInt("AppSum");
		}
	}

}
