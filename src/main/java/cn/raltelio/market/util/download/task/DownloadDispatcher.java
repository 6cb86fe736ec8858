/*
 * Holds one DownloadManager, created and started on first use, and turns each AppOrder into an
 * AppDownloadTask before adding it.
 */
package cn.raltelio.market.util.download.task;

import android.content.Context;

import cn.raltelio.market.data.gift.AppOrder;
import cn.raltelio.market.util.result.DownloadManager;

public class DownloadDispatcher {
	// ================================================================

	private DownloadManager manager;

	// ================================================================

	private DownloadDispatcher(Context context) {
		this.manager = new DownloadManager(context);
		this.manager.start();
	}

	private static DownloadDispatcher instance;

	private synchronized static DownloadDispatcher getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadDispatcher(context);
		}
		return instance;
	}

	// ================================================================

	public static synchronized void start(Context context) {
		getInstance(context);
		// Creates the instance when needed, then calls start on the manager again.
		instance.manager.start();
	}

	public static synchronized void enqueue(Context context, AppOrder app) {
		// A null context is ignored and no task is built.
		if (context != null) {
			AppDownloadTask task = new AppDownloadTask(app);
			getInstance(context);
			instance.manager.addTask(task);
		}
	}
}
