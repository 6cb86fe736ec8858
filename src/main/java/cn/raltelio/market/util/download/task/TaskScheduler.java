/*
 * Holds one FileDownloadManager, created and started on the first submit, and adds each non-null
 * task to it.
 */
package cn.raltelio.market.util.download.task;

import android.content.Context;

import cn.raltelio.market.util.result.FileDownloadManager;

public class TaskScheduler {
	// ================================================================

	private static TaskScheduler instance;
	private FileDownloadManager manager;

	// ================================================================

	private TaskScheduler(Context context) {
		this.manager = new FileDownloadManager(context);
		this.manager.start();
	}

	private synchronized static TaskScheduler getInstance(Context context) {
		if (instance == null) {
			instance = new TaskScheduler(context);
		}
		return instance;
	}

	// ================================================================

	public static synchronized void submit(Context context, DownloadTask task) {
		// With a null context or task, nothing is queued and the manager is not created.
		if (context != null && task != null) {
			getInstance(context);
			instance.manager.addFile(task);
		}
	}
}
