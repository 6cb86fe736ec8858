/*
 * Runs the market's background work through one handler. A 2-second loop enqueues pending
 * downloads, a 1-second loop refreshes the download and unzip progress notifications, and a 2-hour
 * loop asks for app updates and new games while the app is in the background. The update check
 * takes two steps: loadAppList fills pendingApps on a worker thread, then message 4 sends the
 * request built from that list. Events 3, 4, 5, 6 and 9 arrive through the event bus in onMessage,
 * where request results become notifications, finished downloads are reported and installed, and
 * silent install results become toasts.
 */
package cn.raltelio.market.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import cn.raltelio.market.R;
import cn.raltelio.market.request.AppUpdateCountRequest;
import cn.raltelio.market.request.DownEndRequest;
import cn.raltelio.market.request.NewAppRequest;
import cn.raltelio.market.response.NewAppTask;
import cn.raltelio.market.response.AppUpdateCountTask;
import cn.raltelio.market.data.database.DownloadDao;
import cn.raltelio.market.data.gift.AppInfo;
import cn.raltelio.market.data.gift.AppList;
import cn.raltelio.market.data.gift.AppOrder;
import cn.raltelio.market.helper.AppManager;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.ui.activity.HomeActivity;
import cn.raltelio.market.util.broadcast.BroadcastReceiverHelper;
import cn.raltelio.market.util.broadcast.MessageListener;
import cn.raltelio.market.util.common.MessageCallback;
import cn.raltelio.market.util.common.MessageHandler;
import cn.raltelio.market.util.common.FileUtils;
import cn.raltelio.market.util.dialog.ApkUtils;
import cn.raltelio.market.util.dialog.DeviceUtils;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.dialog.SystemInfo;
import cn.raltelio.market.util.download.task.DownloadDispatcher;
import cn.raltelio.market.util.download.task.DownloadTask.Style;
import cn.raltelio.market.util.imagecache.ImageLoader;
import cn.raltelio.market.util.imagecache.ImageOptions;
import cn.raltelio.market.util.imagecache.ImageOptions.ScaleType;
import cn.raltelio.market.util.imagecache.ImageOptions.Source;
import cn.raltelio.market.util.http.request.ApiResponse;
import cn.raltelio.market.util.http.request.RequestManager;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.TaskThread.ErrorType;
import cn.raltelio.market.util.text.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageService extends Service implements MessageCallback, MessageListener {

	/**
	 * Created in onCreate; it carries the periodic loop messages and the one-shot message 4 from
	 * the worker thread, and onDestroy removes the loop messages.
	 */
	protected MessageHandler<MessageCallback> handler;
	/**
	 * Listens for event ids 3, 4, 6, 5 and 9, the cases onMessage handles; it is unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiverHelper eventBus;
	/**
	 * Installed apps from the last loadAppList scan; replaced from a worker thread, then read by
	 * buildUpdateList once message 4 arrives.
	 */
	private List<AppInfo> pendingApps = new ArrayList<AppInfo>();

	private void initEventBus() {
		// The null check makes a repeat call reuse the existing helper instead of registering a
		// second listener.
		if (eventBus == null) {
			eventBus = new BroadcastReceiverHelper(this, new int[] {3, 4, 6, 5, 9});
			eventBus.setListener(this);
		}
	}

	/**
	 * 安装应用（尝试静默安装）。
	 */
	public static void installApp(final Context context, final AppOrder app) {
		// installStatus is set to 1 while a silent install runs, so a second request for the same
		// order during that time is dropped.
		if (app.getInstallStatus() == 1)
			return;

		// The cached APK is named by the hash code of the file link, or of the file data when the
		// link is empty, the same names AppStatusReceiver deletes after an install.
		String file = SystemInfo.getCachePath(context) + "/7yaz/apps/" + app.getFileLink().hashCode() + ".apk";
		if (StringUtils.isEmpty(app.getFileLink())) {
			file = SystemInfo.getCachePath(context) + "/7yaz/apps/" + app.getFileData().hashCode() + ".apk";
		}
		// With the silent install preference on, the install runs on its own thread and reports
		// back by broadcast; otherwise the system installer is opened directly.
		if (AppPreferences.isJingmoInstall(context)) {
			final String fileTemp = file;
			new Thread(new Runnable() {
				@Override
				public void run() {
					app.setInstallStatus(1);
					int result = ApkUtils.installApkSilently(context, fileTemp);
					// Event 9 carries the result code and the APK path as extras; onMessage case 9
					// turns them into a toast or a fallback install.
					Intent event = new Intent(BroadcastReceiverHelper.buildAction(context, 9));
					event.putExtra("extra_arg1", result);
					event.putExtra("extra_object", fileTemp);
					context.sendBroadcast(event);
					// Codes 1 and -1000000 set installStatus back to 0 so the order can be installed
					// again; any other code leaves it at 2.
					if (result == 1) {
						app.setInstallStatus(0);
					} else {
						if (result == -1000000)
							app.setInstallStatus(0);
						else
							app.setInstallStatus(2);
					}
				}
			}).start();
		} else {
			// Handing off to the system installer returns no result here, so the status goes back
			// to 0 at once.
			app.setInstallStatus(0);
			ApkUtils.installApk(context, file);
		}
	}

	/**
	 * 安装更新的提示。
	 */
	@SuppressWarnings("deprecation")
	private void showUpdateNotification(AppList apps) {
		NotificationManager notification = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// A missing or empty list cancels notification 3 instead.
		if (apps != null && apps.getApps().size() > 0) {
			String tip = getResources().getString(R.string.am_update_prompt1, "" + apps.getApps().size());
			String titles = "";
			// At most three titles are joined: for A, B, C and D the text becomes "A,B,C" with a
			// count of 4.
			for (int i = 0; i < apps.getApps().size(); i++) {
				if (i == 3)
					break;
				titles += apps.getApps().get(i).getTitle() + ",";
			}
			// titles ends in a comma here because the list has at least one entry, so the cut
			// removes just that trailing comma.
			String message = getString(R.string.am_update_prompt2, titles.substring(0, titles.length() - 1), apps.getApps().size() + "");
			Notification n = new Notification();
			n.icon = R.drawable.ic_launcher;
			n.tickerText = tip;
			n.when = System.currentTimeMillis();
			// Auto cancel removes the notification once tapped; the intent opens HomeActivity with
			// extra type 2.
			n.flags = Notification.FLAG_AUTO_CANCEL;
			Intent it = new Intent(this, HomeActivity.class);
			it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			it.putExtra("extra_type", 2);
			n.setLatestEventInfo(this, tip, message, PendingIntent.getActivity(this, 3, it, PendingIntent.FLAG_UPDATE_CURRENT));
			// Ids 1, 2, 3 and 4 are download, unzip, update and new game, so each kind replaces or
			// cancels only its own notification. Update and new game take their id as request code:
			// a shared pending intent would get the extra type of whichever kind was shown last.
			notification.notify(3, n);
		} else {
			notification.cancel(3);
		}
	}

	/**
	 * 下载进度提示。
	 */
	@SuppressWarnings("deprecation")
	private void showDownloadNotification(AppOrder app) {
		NotificationManager notification = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// A missing order, or one whose size is not above zero, cancels notification 1; the size
		// check also keeps the division below from dividing by zero.
		if (app != null && app.getSize() > 0) {
			Notification n = new Notification();
			n.icon = R.drawable.notice_down_icon;
			n.tickerText = getResources().getString(R.string.download_start, app.getTitle());
			n.when = System.currentTimeMillis();
			// No clear keeps the user from swiping away progress that is still running;
			// checkDownloads cancels it once no order qualifies.
			n.flags = Notification.FLAG_NO_CLEAR;
			Intent it = new Intent(this, HomeActivity.class);
			it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			it.putExtra("extra_type", 1);
			// Download and unzip both use request code 0 and extra type 1, so both open
			// HomeActivity in the same way.
			n.contentIntent = PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
			RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.item_notification);
			ImageOptions options = new ImageOptions(app.getIcon());
			options.setRoundRatio(0.04f);
			options.setWidth(150f);
			options.setHeight(150f);
			options.setScaleType(ScaleType.NORMAL);
			options.setStyle(Style.NONE);
			options.setLocalOnly(false);
			options.setSource(Source.RAM);
			options.setReload(false);
			// When the loader returns no bitmap, the image from the layout stays in place.
			Bitmap bmp = ImageLoader.load(this, options);
			if (bmp != null) {
				remoteView.setBitmap(R.id.iv_notification, "setImageBitmap", bmp);
			}
			// The 100L keeps the product in long. The extra /1024 means getSize is in units 1024
			// times larger than getDownloadedSize: a total of 5,242,880 against a size of 10,240
			// gives 50.
			int now = (int) (app.getDownloadedSize() * 100L / app.getSize() / 1024);
			remoteView.setTextViewText(R.id.tv_notification, getString(R.string.download_ing, app.getTitle(), now + "%"));
			// The bar's maximum is 100, so the percentage is also its position.
			remoteView.setProgressBar(R.id.pb_notification, 100, now, false);
			n.contentView = remoteView;
			notification.notify(1, n);
		} else {
			notification.cancel(1);
		}
	}

	/**
	 * 新游戏提示。
	 */
	@SuppressWarnings("deprecation")
	private void showNewGameNotification(ApiResponse apps) {
		NotificationManager notification = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// A row count of zero or less cancels notification 4 instead.
		if (!(apps.getRowCount() <= 0)) {
			String tip = getString(R.string.new_game_prompt, apps.getRowCount() + "");
			// The new game text reuses the update template, filled with the titles and row count
			// from the response.
			String message = getString(R.string.am_update_prompt2, apps.getTitles() + "", apps.getRowCount() + "");
			Notification n = new Notification();
			n.icon = R.drawable.ic_launcher;
			n.tickerText = tip;
			n.when = System.currentTimeMillis();
			n.flags = Notification.FLAG_AUTO_CANCEL;
			Intent it = new Intent(this, HomeActivity.class);
			it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			it.putExtra("extra_type", 3);
			n.setLatestEventInfo(this, tip, message, PendingIntent.getActivity(this, 4, it, PendingIntent.FLAG_UPDATE_CURRENT));
			notification.notify(4, n);
		} else {
			notification.cancel(4);
		}
	}

	/**
	 * 更新、新游戏提示。
	 */
	private void handleResult(RequestTask task) {
		// Each result is acted on only when the request had no error, the server code is 0, the
		// app is not in the foreground and the matching preference is on.
		if (task instanceof AppUpdateCountTask) {
			if (task.getError() == ErrorType.NONE) {
				AppList apps = (AppList) task.getResponse();
				if (apps.getCode() == 0) {
					if (!SystemInfo.isAppInForeground(this)) {
						if (AppPreferences.isAppUpdate(this)) {
							// The returned apps are stored as the installing list before the
							// notification shows them.
							AppManager.setInstallingApps(this, apps.getApps());
							showUpdateNotification(apps);
						}
					}
				}
			}
		} else if (task instanceof NewAppTask) {
			if (task.getError() == ErrorType.NONE) {
				ApiResponse apps = task.getResponse();
				if (apps.getCode() == 0) {
					if (!SystemInfo.isAppInForeground(this)) {
						if (AppPreferences.isNewGame(this)) {
							// The next requestNewGames call sends the time saved here.
							AppPreferences.saveNewGameTime(this);
							showNewGameNotification(apps);
						}
					}
				}
			}
		}
	}

	/**
	 * 释放监听。
	 */
	private void releaseEventBus() {
		if (eventBus != null) {
			// Unregistering stops event bus callbacks reaching this instance after it is
			// destroyed.
			eventBus.unregister();
		}
	}

	@SuppressWarnings("deprecation")
	private void showUnzipNotification(AppOrder app) {
		NotificationManager notification = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Same steps as the download notification, but keyed on the data size and shown under id
		// 2.
		if (app != null && app.getDataSize() > 0) {
			Notification n = new Notification();
			n.icon = R.drawable.ic_unzip_n_start;
			n.tickerText = getResources().getString(R.string.download_unzip_start, app.getTitle());
			n.when = System.currentTimeMillis();
			n.flags = Notification.FLAG_NO_CLEAR;
			Intent it = new Intent(this, HomeActivity.class);
			it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			it.putExtra("extra_type", 1);
			n.contentIntent = PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
			RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.item_notification);
			ImageOptions options = new ImageOptions(app.getIcon());
			options.setRoundRatio(0.04f);
			options.setWidth(150f);
			options.setHeight(150f);
			options.setScaleType(ScaleType.NORMAL);
			options.setStyle(Style.NONE);
			options.setLocalOnly(false);
			options.setSource(Source.RAM);
			options.setReload(false);
			Bitmap bmp = ImageLoader.load(this, options);
			if (bmp != null) {
				remoteView.setBitmap(R.id.iv_notification, "setImageBitmap", bmp);
			}
			// Same percentage as the download progress, using the unzipped size against data size.
			int now = (int) (app.getUnzippedSize() * 100L / app.getDataSize() / 1024);
			remoteView.setTextViewText(R.id.tv_notification, getString(R.string.download_unzip_ing, app.getTitle(), now + "%"));
			remoteView.setProgressBar(R.id.pb_notification, 100, now, false);
			n.contentView = remoteView;
			notification.notify(2, n);
		} else {
			notification.cancel(2);
		}
	}

	/**
	 * 请求新游戏。
	 */
	private void requestNewGames() {
		// Sends the last saved new game time; handleResult reacts to the finished NewAppTask.
		RequestManager.startTask(this,
				new NewAppRequest(ApiResponse.class, AppPreferences.getNewGameTime(this)),
				new NewAppTask());
	}

	/**
	 * 更新下载及解压进度提示。
	 */
	private void checkDownloads() {
		// Runs every second from message 2, so both notifications follow the current state of the
		// stored orders.
		List<AppOrder> items = AppManager.getApps(this);
		// check download
		AppOrder app = null;
		for (AppOrder item : items) {
			// Status 0 also selects the orders processDownloads dispatches; only the first one
			// gets a progress notification, and none cancels it.
			if (item.getStatus() == 0) {
				app = item;
				break;
			}
		}
		showDownloadNotification(app);

		// check unzip
		app = null;
		for (AppOrder item : items) {
			String hashFile = SystemInfo.getCachePath(this) + "/7yaz/datas/" + item.getFileData().hashCode();
			// An order qualifies for unzip progress only with file data, zip status 0, zipCancelled
			// unset, a hash file in the cache's 7yaz/datas, and an unzipped size above zero.
			if (StringUtils.isEmpty(item.getFileData()) || item.getZipStatus() != 0 || item.isZipCancelled() || !FileUtils.fileExists(hashFile))
				continue;
			// An order that has not unzipped anything yet is skipped, and the search moves on to
			// the next order.
			if (item.getUnzippedSize() > 0) {
				app = item;
				break;
			}
		}
		// A null order here cancels notification 2.
		showUnzipNotification(app);
	}

	/**
	 * 构建更新检查包名及版本，返回以“|”分隔的“包名,版本”字符串。
	 */
	private String buildUpdateList() {
		// Apps com.a at version 3 and com.b at version 7 give "com.a,3|com.b,7" once the trailing
		// bar is cut; filtered packages are left out, and an empty or fully filtered list gives an
		// empty string.
		String packages = "";
		for (AppInfo app : pendingApps) {
			// The update filter is read again for each app.
			if (!AppPreferences.getAppUpdateFilter(this).contains(app.getPackageName())) {
				packages += app.getPackageName() + "," + app.getVersionCode() + "|";
			}
		}
		if (!StringUtils.isEmpty(packages)) {
			packages = packages.substring(0, packages.length() - 1);
		}
		return packages;
	}

	/**
	 * 请求应用更新。
	 */
	private void requestUpdates() {
		// Runs from message 4, after loadAppList has replaced pendingApps, so the request reflects
		// the latest scan.
		RequestManager.startTask(this,
				new AppUpdateCountRequest(AppList.class, buildUpdateList()),
				new AppUpdateCountTask());
	}

	/**
	 * 获取应用列表。
	 */
	private void loadAppList() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The scan runs off the handler's thread; sending message 4 afterwards makes
				// requestUpdates run only after pendingApps is set.
				pendingApps = DeviceUtils.getInstalledApps(MessageService.this);
				handler.sendEmptyMessage(4);
			}
		}).start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		handler = new MessageHandler<MessageCallback>(this);

		initEventBus();

		// Unfinished downloads are reset before the dispatch loop first runs.
		DownloadDao.resetUnfinishedDownloads(this);
		
		// download dispatching
		handler.removeMessages(1);
		handler.sendEmptyMessage(1);
		// download checking
		handler.removeMessages(2);
		handler.sendEmptyMessage(2);
		// market checking
		handler.removeMessages(3);
		handler.sendEmptyMessage(3);
	}

	/**
	 * 开始下载。
	 */
	private void processDownloads() {
		// Every order with status 0 is handed to DownloadDispatcher again on each 2-second pass.
		List<AppOrder> items = AppManager.getApps(this);
		for (AppOrder item : items) {
			if (item.getStatus() == 0) {
				DownloadDispatcher.enqueue(this, item);
			}
		}
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// Case 1 dispatches downloads every 2 seconds, case 2 refreshes progress every second, and
		// case 3 checks for updates and new games every two hours; each removes its message before
		// rescheduling.
		case 1:
			processDownloads();
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 2000);
			break;
		case 2:
			checkDownloads();
			handler.removeMessages(2);
			handler.sendEmptyMessageDelayed(2, 1000);
			break;
		case 3:
			// While the app is in the foreground the check is skipped, but the loop is still
			// rescheduled.
			if (!SystemInfo.isAppInForeground(this)) {
				if (AppPreferences.isAppUpdate(this))
					loadAppList();
				if (AppPreferences.isNewGame(this))
					requestNewGames();
			}
			handler.removeMessages(3);
			handler.sendEmptyMessageDelayed(3, 7200000); // 2小时检测一次
			break;
		// Case 4 is a one-shot message from loadAppList's thread and is not rescheduled.
		case 4:
			requestUpdates();
			handler.removeMessages(4);
			break;
		}
	}

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		case 3: // 更新提示
			handleResult((RequestTask)msg.obj);
			break;
		case 4: // 解压提示
			MessageUtil.showToastRes(this, R.string.download_unzip_prompt);
			break;
		// Event 5 carries a finished order; the stored order with the same id is looked up and
		// used for the report, the toast and the install.
		case 5:
			AppOrder app = (AppOrder)msg.obj;
			app = AppManager.getApp(this, app.getAppId());
			// Reports the end of the download with app id, class id and user id; a plain
			// RequestTask is passed, and its result is not handled here.
			RequestManager.startTask(this,
					new DownEndRequest(ApiResponse.class, app.getAppId(), app.getClassId(), AppPreferences.getUserId(this)),
					new RequestTask());

			// The unzip success toast shows only for orders with file data.
			if (!StringUtils.isEmpty(app.getFileData()))
				MessageUtil.showToast(this, getResources().getString(R.string.download_unzip_success, app.getTitle()));

			// 安装应用
			installApp(this, app);
			break;
		case 6:
			String err = msg.obj.toString();
			MessageUtil.showToast(this, err);
			break;
		case 9:
			// Result 1 needs no message; -1000000 shows a prompt and opens the normal installer
			// with the APK path from the event; each listed negative code shows its own message
			// for 5 seconds, and any other code shows nothing.
			if (msg.arg1 != 1) {
				if (msg.arg1 == -1000000) {
					MessageUtil.showToastRes(this, R.string.jingmo_prompt);
					ApkUtils.installApk(this, msg.obj.toString());
				} else {
					switch (msg.arg1) {
					case -110: MessageUtil.showToastResDuration(this, R.string.install_err110, 5000); break;
					case -109: MessageUtil.showToastResDuration(this, R.string.install_err109, 5000); break;
					case -108: MessageUtil.showToastResDuration(this, R.string.install_err108, 5000); break;
					case -107: MessageUtil.showToastResDuration(this, R.string.install_err107, 5000); break;
					case -106: MessageUtil.showToastResDuration(this, R.string.install_err106, 5000); break;
					case -105: MessageUtil.showToastResDuration(this, R.string.install_err105, 5000); break;
					case -104: MessageUtil.showToastResDuration(this, R.string.install_err104, 5000); break;
					case -103: MessageUtil.showToastResDuration(this, R.string.install_err103, 5000); break;
					case -102: MessageUtil.showToastResDuration(this, R.string.install_err102, 5000); break;
					case -101: MessageUtil.showToastResDuration(this, R.string.install_err101, 5000); break;
					case -100: MessageUtil.showToastResDuration(this, R.string.install_err100, 5000); break;
					case -24: MessageUtil.showToastResDuration(this, R.string.install_err24, 5000); break;
					case -23: MessageUtil.showToastResDuration(this, R.string.install_err23, 5000); break;
					case -22: MessageUtil.showToastResDuration(this, R.string.install_err22, 5000); break;
					case -21: MessageUtil.showToastResDuration(this, R.string.install_err21, 5000); break;
					case -20: MessageUtil.showToastResDuration(this, R.string.install_err20, 5000); break;
					case -19: MessageUtil.showToastResDuration(this, R.string.install_err19, 5000); break;
					case -18: MessageUtil.showToastResDuration(this, R.string.install_err18, 5000); break;
					case -17: MessageUtil.showToastResDuration(this, R.string.install_err17, 5000); break;
					case -16: MessageUtil.showToastResDuration(this, R.string.install_err16, 5000); break;
					case -15: MessageUtil.showToastResDuration(this, R.string.install_err15, 5000); break;
					case -14: MessageUtil.showToastResDuration(this, R.string.install_err14, 5000); break;
					case -13: MessageUtil.showToastResDuration(this, R.string.install_err13, 5000); break;
					case -12: MessageUtil.showToastResDuration(this, R.string.install_err12, 5000); break;
					case -11: MessageUtil.showToastResDuration(this, R.string.install_err11, 5000); break;
					case -10: MessageUtil.showToastResDuration(this, R.string.install_err10, 5000); break;
					case -9: MessageUtil.showToastResDuration(this, R.string.install_err9, 5000); break;
					case -8: MessageUtil.showToastResDuration(this, R.string.install_err8, 5000); break;
					case -7: MessageUtil.showToastResDuration(this, R.string.install_err7, 5000); break;
					case -6: MessageUtil.showToastResDuration(this, R.string.install_err6, 5000); break;
					case -5: MessageUtil.showToastResDuration(this, R.string.install_err5, 5000); break;
					case -4: MessageUtil.showToastResDuration(this, R.string.install_err4, 5000); break;
					case -3: MessageUtil.showToastResDuration(this, R.string.install_err3, 5000); break;
					case -2: MessageUtil.showToastResDuration(this, R.string.install_err2, 5000); break;
					case -1: MessageUtil.showToastResDuration(this, R.string.install_err1, 5000); break;
					}
				}
			}
			break;
		}
	}

	@Override
	public void onDestroy() {
		// With anti-kill on, the service starts itself again: a new instance, whose onCreate starts
		// its own loops and event bus, so this one's are released all the same.
		if (AppPreferences.isAntiKill(this)) {
			Intent it = new Intent();
			it.setClass(this, MessageService.class);
			startService(it);
		}
		// Removing the three loop messages stops this instance's loops from firing after it is
		// destroyed.
		handler.removeMessages(2);
		handler.removeMessages(1);
		handler.removeMessages(3);

		// release resource
		releaseEventBus();

		super.onDestroy();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// With anti-kill on, START_STICKY asks the system to recreate the service after it is
    	// killed; otherwise the default result of Service is returned.
    	if (AppPreferences.isAntiKill(this))
    		return START_STICKY;
    	else
    		return super.onStartCommand(intent, flags, startId);
    }

}
