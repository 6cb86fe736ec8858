/*
 * Models one game's catalog entry, filled key by key from a server JSON object in setData and
 * otherwise through plain setters. Several string fields pack lists whose entries are separated by
 * "|", and each entry is split on "#" into a name and, for net-disk entries, a title.
 * getNetDiskNames puts the net-disk names ahead of those from getFileDataNames, which picks
 * fileData or fileLink by whether dataSize is positive, so dataSize decides which download names
 * appear. iconDrawable is transient and does not survive serialization.
 */
package cn.raltelio.market.data.gift;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import cn.raltelio.market.util.text.StringUtils;
import cn.raltelio.market.util.http.request.ApiResponse;

/**
 * 应用信息类
 * 
 */
public class AppInfo extends ApiResponse implements Serializable {
	private long appId;// 游戏ID
	private String icon = "";// 图标地址
	private String title = "";// 游戏名称
	private String style = "";// 风格
	private long size = 0;// 安装包大小
	private String language = "";// 语言
	/**
	 * A "|"-separated list of entries. getFileDataNames uses the text before the first "#" of each
	 * entry as a name, and only reads this field when dataSize is 0 or less.
	 */
	private String fileLink = "";// 安装包下载地址
	private String fileData = "";// 分包或资源包下载地址
	/**
	 * Selects the source for getFileDataNames: a value above 0 chooses fileData, and 0 or less
	 * chooses fileLink.
	 */
	private long dataSize;// 分包或资源包大小
	private long netSize = 0;// 网盘游戏大小
	private int sdkVersion;// 系统版本
	private String packageName = "";// 包名
	/**
	 * A "|"-separated list of name#title entries, read by getNetDiskCount, getNetDiskNames and
	 * getNetDiskTitleAt.
	 */
	private String netDisk = "";// 网盘服务
	private String thumbnail = "";// 游戏缩略图
	private int cn = 0;// 是否中文
	private String titleEn = "";
	private String typeName = "";// 类型名称
	private String author = "";// 作者
	private String cp = "";
	private long cpId;//cp id
	/**
	 * Because this field is transient, it is null again after deserialization until
	 * setIconDrawable is called.
	 */
	private transient Drawable iconDrawable;//图标
	private String version = "";// 版本
	private String screenshot = "";// 截图
	private int love = 0;// 用户喜爱数
	private String openServer = "";// 开服列表
	private String dataPackageInfo = "";// 包内容说明
	private String explain = "";// 说明
	private String fileInfo = "";// 安装包附加信息
	private String content = "";// 详细说明
	private String updateInfo = "";// 更新说明
	private int commentSum;// 评论数
	private int otherVersionSum;// 其他版本数
	private int downSum;// 下载数
	private int versionCode;// 版本号
	private long viewId;
	private long typeId;// 类型Id
	/**
	 * Starts at -1 and keeps that value when the JSON has no ClassId.
	 */
	private long classId = -1;// 分类Id
	private int type;// 类型
	private String postDate = "";// 上传时间
	private String fileName = "";// 文件名
	private boolean checked;
	private boolean featured = false;
	private String remark = "";// 备注
	private int giftSum;// 礼包数

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersion() {
		return version;
	}

	public String getScreenshot() {
		return screenshot;
	}

	public int getLove() {
		return love;
	}

	public String getExplain() {
		return explain;
	}

	public String getDataPackageInfo() {
		return dataPackageInfo;
	}

	/**
	 * Replaces each "|" with a run of spaces and each "#" with a CRLF line break. For "a|b#c|d"
	 * the result is a, spaces, b, then a new line, then c, spaces, d.
	 */
	public String getOpenServerText() {
		return openServer.replace("|", "               ").replace("#",
				"\r\n");
	}

	public String getFileInfo() {
		return fileInfo;
	}

	public String getContent() {
		return content;
	}

	public String getUpdateInfo() {
		return updateInfo;
	}

	public int getCommentSum() {
		return commentSum;
	}

	public int getOtherVersionSum() {
		return otherVersionSum;
	}

	public long getViewId() {
		return viewId;
	}

	public long getTypeId() {
		return typeId;
	}

	public long getClassId() {
		return classId;
	}

	public int getType() {
		return type;
	}

	public String getPostDate() {
		return postDate;
	}

	public int getNetDiskCount() {
		// Counts "|"-separated entries, so "A#x|B#y" gives 2. String.split drops trailing empty
		// entries, so "A#x|" gives 1.
		return StringUtils.isEmpty(netDisk) ? 0 : netDisk.split("\\|").length;
	}

	public int getGiftSum() {
		return giftSum;
	}

	public String[] getNetDiskNames() {
		// Returns the net-disk names first, then the file-data names. For example, netDisk
		// "A#x|B#y" with fileLink "f1#u" and dataSize 0 yields [A, B, f1]. When netDisk is empty
		// the result is getFileDataNames itself and may be null; otherwise a new array is always
		// returned.
		String[] names;
		if (StringUtils.isEmpty(netDisk)) {
			names = getFileDataNames();
		} else {
			String[] names2 = getFileDataNames();
			String[] oth = netDisk.split("\\|");
			if (names2 != null) {
				names = new String[oth.length + names2.length];
			} else {
				names = new String[oth.length];
			}
			for (int i = 0; i < oth.length; i++) {
				// An entry without "#" keeps its whole text, because split then returns just that
				// entry.
				names[i] = oth[i].split("\\#")[0];
			}
			if (names2 != null) {
				for (int i = 0; i < names2.length; i++) {
					names[oth.length + i] = names2[i];
				}
			}
		}
		return names;
	}

	public String getNetDiskTitleAt(int pos) {
		// Returns the text after the first "#" of entry pos, so "A#x|B#y" with pos 1 gives "y".
		// pos must be below the entry count, and the entry needs text after its "#". "B#" splits
		// to a single part, so index 1 throws ArrayIndexOutOfBoundsException.
		String[] items = netDisk.split("\\|");
		return items[pos].split("\\#")[1];
	}

	public String[] getFileDataNames() {
		String filedatas = "";
		// A positive dataSize with non-empty fileData uses fileData. A dataSize of 0 or less with
		// non-empty fileLink uses fileLink. Any other case returns null, so dataSize 5 with an
		// empty fileData returns null without falling back to fileLink.
		if (dataSize > 0 && !StringUtils.isEmpty(fileData)) {
			filedatas = fileData;
		} else if (dataSize <= 0 && !StringUtils.isEmpty(fileLink)) {
			filedatas = fileLink;
		} else if (StringUtils.isEmpty(filedatas)) {
			return null;
		}
		String[] names;
		// For example, "a#1|b#2" splits into two entries and yields the names [a, b].
		String[] items = filedatas.split("\\|");
		names = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			names[i] = items[i].split("\\#")[0];
		}
		return names;
	}

	public String getFileName() {
		return fileName;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setNetSize(long netSize) {
		this.netSize = netSize;
	}

	public void setIconDrawable(Drawable iconDrawable) {
		this.iconDrawable = iconDrawable;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public long getNetSize() {
		return netSize;
	}

	public void setSdkVersion(int sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	@Override
	public void setAppId(long appId) {
		this.appId = appId;
	}

	public void setNetDisk(String netDisk) {
		this.netDisk = netDisk;
	}

	public void setFeatured(boolean featured) {
		this.featured = featured;
	}

	public String getNetDisk() {
		return netDisk;
	}

	public void setCn(int cn) {
		this.cn = cn;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setLove(int love) {
		this.love = love;
	}

	public void setDataSize(long dataSize) {
		this.dataSize = dataSize;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public boolean isChecked() {
		return checked;
	}

	public String getRemark() {
		return remark;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setCommentSum(int commentSum) {
		this.commentSum = commentSum;
	}

	public void setClassId(long classId) {
		this.classId = classId;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public Drawable getIconDrawable() {
		return iconDrawable;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public boolean isFeatured() {
		return featured;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setFileLink(String fileLink) {
		this.fileLink = fileLink;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setFileData(String fileData) {
		this.fileData = fileData;
	}

	@Override
	public long getAppId() {
		return appId;
	}

	@Override
	public void setData(String data) throws JSONException {
		// Each key is read only when it is present and not JSON null, so an absent key keeps the
		// field's current value (on a fresh object, the defaults above). Malformed text or a value
		// that cannot be read as the requested type raises JSONException, and fields read before
		// that point keep their new values.
		JSONObject jo = new JSONObject(data);
		if (!jo.isNull("AppId")) {
			appId = jo.getLong("AppId");
		}
		if (!jo.isNull("Icon")) {
			icon = jo.getString("Icon");
		}
		if (!jo.isNull("Title")) {
			title = jo.getString("Title");
		}
		if (!jo.isNull("Style")) {
			style = jo.getString("Style");
		}
		if (!jo.isNull("Size")) {
			size = jo.getLong("Size");
		}
		if (!jo.isNull("Language")) {
			language = jo.getString("Language");
		}
		if (!jo.isNull("FileLink")) {
			fileLink = jo.getString("FileLink");
		}
		if (!jo.isNull("FileData")) {
			fileData = jo.getString("FileData");
		}
		if (!jo.isNull("DataSize")) {
			dataSize = jo.getLong("DataSize");
		}
		if (!jo.isNull("SdkVersion")) {
			sdkVersion = jo.getInt("SdkVersion");
		}
		if (!jo.isNull("PackageName")) {
			packageName = jo.getString("PackageName");
		}
		if (!jo.isNull("Thumbnail")) {
			setThumbnail(jo.getString("Thumbnail"));
		}
		if (!jo.isNull("Title_E")) {
			titleEn = jo.getString("Title_E");
		}
		if (!jo.isNull("TypeName")) {
			typeName = jo.getString("TypeName");
		}
		if (!jo.isNull("Author")) {
			author = jo.getString("Author");
		}
		if (!jo.isNull("Version")) {
			version = jo.getString("Version");
		}
		if (!jo.isNull("Screenshot")) {
			screenshot = jo.getString("Screenshot");
		}
		if (!jo.isNull("Love")) {
			love = jo.getInt("Love");
		}
		if (!jo.isNull("OpenServer")) {
			openServer = jo.getString("OpenServer");
		}
		if (!jo.isNull("DataPackageInfo")) {
			dataPackageInfo = jo.getString("DataPackageInfo");
		}
		if (!jo.isNull("Explain")) {
			explain = jo.getString("Explain");
		}
		if (!jo.isNull("FileInfo")) {
			fileInfo = jo.getString("FileInfo");
		}
		// Reads the key "UpateInfo" exactly as spelled here; updateInfo stays "" unless the JSON
		// uses that spelling.
		if (!jo.isNull("UpateInfo")) {
			updateInfo = jo.getString("UpateInfo");
		}
		if (!jo.isNull("CommentSum")) {
			commentSum = jo.getInt("CommentSum");
		}
		if (!jo.isNull("OtherVersionSum")) {
			otherVersionSum = jo.getInt("OtherVersionSum");
		}
		if (!jo.isNull("Content")) {
			content = jo.getString("Content");
		}
		if (!jo.isNull("DownSum")) {
			downSum = jo.getInt("DownSum");
		}
		if (!jo.isNull("CP")) {
			cp = jo.getString("CP");
		}
		if (!jo.isNull("CPId")) {
			cpId = jo.getLong("CPId");
		}
		if (!jo.isNull("VersionCode")) {
			versionCode = jo.getInt("VersionCode");
		}
		if (!jo.isNull("ViewId")) {
			viewId = jo.getLong("ViewId");
		}
		if (!jo.isNull("TypeId")) {
			typeId = jo.getLong("TypeId");
		}
		if (!jo.isNull("ClassId")) {
			classId = jo.getLong("ClassId");
		}
		if (!jo.isNull("Type")) {
			type = jo.getInt("Type");
		}
		if (!jo.isNull("CN")) {
			cn = jo.getInt("CN");
		}
		if (!jo.isNull("PostDate")) {
			postDate = jo.getString("PostDate");
		}
		if (!jo.isNull("FileName")) {
			fileName = jo.getString("FileName");
		}
		if (!jo.isNull("NetDisk")) {
			netDisk = jo.getString("NetDisk");
		}
		if (!jo.isNull("NetSize")) {
			netSize = jo.getLong("NetSize");
		}
		if (!jo.isNull("GiftSum")) {
			giftSum = jo.getInt("GiftSum");
		}
	}

	public String getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public String getStyle() {
		return style;
	}

	public long getSize() {
		// Reports 1024 whenever the stored size is 0 or negative, so a parsed Size of 0 still
		// reads as 1024 and callers never receive a non-positive size.
		return size > 0 ? size : 1024;
	}

	public String getLanguage() {
		return language;
	}

	public String getFileLink() {
		return fileLink;
	}

	public String getFileData() {
		return fileData;
	}

	public long getDataSize() {
		return dataSize;
	}

	public int getSdkVersion() {
		return sdkVersion;
	}

	public int getCn() {
		return cn;
	}

	public String getTitleEn() {
		return titleEn;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getAuthor() {
		return author;
	}

	public String getCp() {
		return cp;
	}

	public long getCpId() {
		return cpId;
	}

}
