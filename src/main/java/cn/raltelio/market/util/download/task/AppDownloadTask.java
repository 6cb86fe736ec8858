package cn.raltelio.market.util.download.task;

import android.content.Context;

import cn.raltelio.market.data.gift.AppOrder;
import cn.raltelio.market.util.common.FileUtils;
import cn.raltelio.market.util.dialog.SystemInfo;
import cn.raltelio.market.util.text.StringUtils;

import java.io.Serializable;

public class AppDownloadTask extends DownloadTask implements Serializable {
	// ================================================================

	private AppOrder app;
	private String dataLink = "";
	private String dataFileName = "";

	// ================================================================

	public AppDownloadTask(AppOrder app) {
		this.app = app;
		this.url = app.getFileLink();
		// The file name hashes the link, or the data value when there is no link. The data file
		// name and data link always use the data value, so it must be non-null.
		if (StringUtils.isEmpty(app.getFileLink())) {
			this.fileName = app.getFileData().hashCode() + ".apk";
		} else {
			this.fileName = app.getFileLink().hashCode() + ".apk";
		}
		this.dataLink = app.getFileData();
		this.dataFileName = app.getFileData().hashCode() + "";
		this.setCategory(Category.APP);
	}

	public String getDataLink() {
		return dataLink;
	}

	/**
	 * Returns the per-app data path under the cache folder and creates it as an empty file if
	 * missing.
	 */
	public String getDataPath(Context context) {
		String base = SystemInfo.getCachePath(context);
		String dataPath = base + "/7yaz/datas/" + dataFileName;
		FileUtils.ensureFile(dataPath);
		return dataPath;
	}

	public AppOrder getApp() {
		return app;
	}
}
