/*
 * Queues app orders whose data file already has content on disk into one shared ZipExtractTask,
 * which is created and started on the first such order.
 */
package cn.raltelio.market.util.broadcast;

import android.content.Context;

import cn.raltelio.market.data.gift.AppOrder;
import cn.raltelio.market.util.common.FileUtils;
import cn.raltelio.market.util.download.task.AppDownloadTask;
import cn.raltelio.market.util.text.StringUtils;
import cn.raltelio.market.util.result.ZipExtractTask;

public class DataPackageManager {
	// ================================================================

	private static DataPackageManager instance;
	private ZipExtractTask downloader;

	// ================================================================

	private DataPackageManager(Context context) {
		this.downloader = new ZipExtractTask(context);
		this.downloader.start();
	}

	private static synchronized DataPackageManager getInstance(Context context) {
		if (instance == null) {
			instance = new DataPackageManager(context);
		}
		return instance;
	}

	// ================================================================

	public static synchronized void submit(Context context, AppOrder app) {
		// 数据文件非空时入队
		if (StringUtils.isEmpty(app.getFileData())) {
			// The return happens before AppDownloadTask is built, because its constructor hashes
			// the data value.
			return;
		}
		AppDownloadTask task = new AppDownloadTask(app);
		// getDataPath creates an empty file when none exists, so only a file with content passes
		// this size check.
		if (FileUtils.getFileSize(task.getDataPath(context)) > 0) {
			getInstance(context);
			instance.downloader.add(task);
		}
	}
}
