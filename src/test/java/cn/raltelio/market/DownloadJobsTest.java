/*
 * Exercises downloads, data packages, install handling, the background service and the database
 * access objects against files served by the local server. Before each test the dispatcher, app
 * manager and data-package manager are dropped (the old dispatcher's downloads are stopped first),
 * and storage is mounted with room. Tests either click Home's list buttons or call the app's
 * static managers directly. Some hold a lock the workers need, to freeze an order in one state
 * before letting it go on. Progress is awaited by running the main looper a second at a time, and
 * the results are read from stored orders, cache files, started intents, broadcasts and toasts.
 */
package cn.raltelio.market;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.*;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.*;
import java.util.stream.Stream;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import cn.raltelio.market.data.database.*;
import cn.raltelio.market.data.gift.*;
import cn.raltelio.market.helper.*;
import cn.raltelio.market.service.*;
import cn.raltelio.market.ui.activity.*;
import cn.raltelio.market.ui.adapter.DownloadAdapter;
import cn.raltelio.market.util.broadcast.DataPackageManager;
import cn.raltelio.market.util.cache.OrderedCache;
import cn.raltelio.market.util.dialog.*;
import cn.raltelio.market.util.download.task.DownloadDispatcher;
import cn.raltelio.market.util.download.task.DownloadTask;
import cn.raltelio.market.util.download.task.TaskScheduler;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.*;
import cn.raltelio.market.util.result.DownloadManager;
import cn.raltelio.market.util.ui.activity.BaseActivity;
import cn.raltelio.market.util.ui.widget.CustomProgressBar;
import cn.raltelio.market.util.ui.widget.PullToRefreshListView;
import market.MarketServer;

/** Downloads, data packages, installs and the background service (J15-J20, J33) against the stand-in server's files. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
	/**
	 * Base of the file URLs; a link's cache file is named by its hashCode (see apkFile and
	 * dataFile).
	 */
	private static final String DL = "http://dl.market-files.example/";
	/**
	 * Matches the installer's intent, which is also the only ACTION_VIEW the download tests
	 * expect.
	 */
	private static final Predicate<Intent> VIEW = i -> Intent.ACTION_VIEW.equals(i.getAction());
	private final MarketServer server = Market.startServer();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshDevice() {
		// the app's singletons outlive a test in this JVM: start from none, as a new process would
		Object dispatcher = Market.drop(DownloadDispatcher.class);
		if (dispatcher != null) {
			((DownloadManager) Market.field(dispatcher, DownloadDispatcher.class, "manager", false)).stopAll();
		}
		Market.drop(AppManager.class);
		Market.drop(DataPackageManager.class);
		MessageUtil.toast = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The root filesystem reports 100,000 total, free and available blocks, so the app's space
		// checks see room.
		ShadowStatFs.registerStats("/", 100000, 100000, 100000);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void j15DownloadButtonCountsPausesResumesAndInstalls() throws Exception {
		HomeActivity home = home();
		String title = "方块消消乐", apk = DL + "apk/blockpop-3.0.1.apk";
		assertEquals("下载", label(home, title));
		DownloadManager downloads = downloads();
		AppOrder order;
		// While this lock is held, the first click can only store the order as running (0), and
		// the second can only pause it (1).
		synchronized (downloads) { // no worker can take the order yet
			button(home, title).performClick();
			order = AppManager.getApp(app, 102);
			assertEquals(0, stored(102).getStatus());
			button(home, title).performClick();
			assertEquals("继续", label(home, title));
			assertEquals(1, stored(102).getStatus());
		}
		// The start count is reported to the server once the lock is released; the third click
		// then resumes the paused order until it finishes (2).
		await("DownStart", () -> counted("Act=DownStart", 102));
		button(home, title).performClick();
		await("the apk", () -> order.getStatus() == 2);
		Intent installer = started("the installer", VIEW);
		assertEquals(Uri.fromFile(apkFile(apk)), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The cached APK must match the served one byte for byte, and the installer gets it by
		// file URI with the APK MIME type.
		assertArrayEquals(fetch(apk), read(apkFile(apk)));
		await("DownEnd", () -> counted("Act=DownEnd", 102));
		assertEquals("方块消消乐3.0.1 下载完成", toast());
		assertEquals("安装", label(home, title));
	}

	@Test
	public void rangeResumesA416CompletesA404IsAFileError() throws Exception {
		// With auto-install off, finished orders start no installer, so only the files and states
		// are checked.
		AppPreferences.setAutoInstall(app, false);
		HomeActivity home = home();
		String apk = DL + "apk/kingdoms-1.0.3.apk", data = DL + "data/skyrealm-res.zip";
		byte[] whole = fetch(apk), zip = fetch(data);
		// Half of kingdoms' APK is already cached, skyrealm's data zip is already whole, and
		// blockpop's link now points to a file the server lacks.
		write(apkFile(apk), Arrays.copyOf(whole, whole.length / 2));
		write(dataFile(data), zip);
		((AppInfo) button(home, "方块消消乐").getTag()).setFileLink(DL + "apk/missing.apk");
		for (String title : new String[] {"列国争霸", "天域战纪", "方块消消乐"}) {
			button(home, title).performClick();
		}
		AppOrder part = AppManager.getApp(app, 203), done = AppManager.getApp(app, 201), missing = AppManager.getApp(app, 102);
		// The resumed and already-complete orders end at status 2; the missing file leaves its
		// order paused (1) with error code 2 and the label "继续".
		await("the downloads", () -> part.getStatus() == 2 && done.getStatus() == 2 && missing.getStatus() == 1);
		assertArrayEquals(whole, read(apkFile(apk)));
		assertArrayEquals(zip, read(dataFile(data)));
		assertEquals(zip.length, done.getDataDownloaded());
		// For the order whose zip was already whole, the zip counts in full, and the APK is still
		// downloaded.
		assertEquals(fetch(DL + "apk/skyrealm-2.5.0.apk").length, done.getApkDownloaded());
		assertEquals(2, missing.getErrorCode());
		assertEquals("继续", label(home, "方块消消乐"));
	}

	@Test
	public void aLinkEndingInChineseIsRequestedWhole() throws Exception {
		AppPreferences.setAutoInstall(app, false);
		HomeActivity home = home();
		String apk = DL + "apk/方块消消乐";
		byte[] bytes = fetch(DL + "apk/blockpop-3.0.1.apk");
		// The server serves the APK's bytes under a path that ends in Chinese characters, and the
		// order must still finish with the whole file.
		server.putFile(apk, bytes);
		((AppInfo) button(home, "方块消消乐").getTag()).setFileLink(apk);
		button(home, "方块消消乐").performClick();
		AppOrder order = AppManager.getApp(app, 102);
		await("the download", () -> order.getStatus() != 0);
		assertEquals(2, order.getStatus());
		assertArrayEquals(bytes, read(apkFile(apk)));
	}

	@Test
	public void theFileDownloaderFailsAnEmptyFileOnce() throws Exception {
		// The scheduler is dropped so the tasks below go to a new one.
		Market.drop(TaskScheduler.class);
		String empty = DL + "img/empty.png", next = DL + "apk/blockpop-3.0.1.apk";
		server.putFile(empty, new byte[0]);
		// Counts broadcasts whose action is the package name plus "2" and whose DownloadTask has
		// this URL.
		ToLongFunction<String> results = url -> broadcasts().filter(i -> i.getAction().equals(app.getPackageName() + 2)
				&& url.equals(((DownloadTask) i.getSerializableExtra("extra_object")).getUrl())).count();
		TaskScheduler.submit(app, new DownloadTask(empty));
		Market.waitFor("the failure", () -> results.applyAsLong(empty) > 0);
		// The next task is taken only after the empty file is dealt with, so its result shows that
		// the worker moved on. The final count of 1 shows that the empty file was not retried.
		TaskScheduler.submit(app, new DownloadTask(next)); // taken once the empty file is done with
		Market.waitFor("the next file", () -> results.applyAsLong(next) > 0);
		assertEquals(1, results.applyAsLong(empty));
	}

	@Test
	public void workersWaitingForATaskEndWhenInterrupted() throws Exception {
		// Each worker must reach WAITING on its empty queue, then leave within 5 s of an interrupt
		// instead of going on waiting.
		for (Thread worker : new Thread[] {new BitmapLoader(app), new FileDownloadManager(app), new ZipExtractTask(app)}) {
			worker.start();
			Market.waitFor("the worker to wait", () -> worker.getState() == Thread.State.WAITING);
			worker.interrupt();
			worker.join(5000);
			assertFalse(worker.getClass().getSimpleName(), worker.isAlive());
		}
	}

	@Test
	public void j16NetDiskChooserOpensTheDiskPageWhoseFileStartsTheDownload() throws Exception {
		HomeActivity home = home();
		button(home, "剑影江湖").performClick();
		DTCheckActivity check = Robolectric.buildActivity(DTCheckActivity.class,
				started("the chooser", opens(DTCheckActivity.class))).setup().get();
		ListView disks = (ListView) check.findViewById(R.id.lv);
		assertEquals(3, disks.getAdapter().getCount());
		// Row 0's button opens the first disk's page, and the chooser finishes itself.
		disks.getAdapter().getView(0, null, disks).findViewById(R.id.wapdown).performClick(); // 网盘一
		assertTrue(check.isFinishing());
		DownloadTypeActivity page = Robolectric.buildActivity(DownloadTypeActivity.class,
				started("the disk page", opens(DownloadTypeActivity.class))).setup().get();
		WebView web = (WebView) page.findViewById(R.id.wv);
		String url = shadowOf(web).getLastLoadedUrl(), html = new String(fetch(url), "UTF-8");
		assertEquals("http://pan.market-files.example/s/101", url);
		// a link that no app opens, and a file sent without a name that its size shows is another, leave the page open
		shadowOf(app).checkActivities(true);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "thunder://download/1"));
		shadowOf(app).checkActivities(false);
		// A file with no Content-Disposition whose stated size (1024) tells it apart from the
		// disk's file must leave the page open.
		shadowOf(web).getDownloadListener().onDownloadStart(DL + "apk/blockpop-3.0.1.apk", "ua", null, "application/vnd.android.package-archive", 1024);
		assertFalse(page.isFinishing());
		// the page's link is followed: the WebView hands the file to its download listener
		int at = html.indexOf("href=\"") + 6;
		String file = html.substring(at, html.indexOf('"', at));
		// The file is fetched here, so the listener gets the server's real Content-Disposition,
		// MIME type and length, as the WebView would pass them.
		HttpURLConnection c = (HttpURLConnection) new URL(file).openConnection();
		byte[] bytes = c.getInputStream().readAllBytes();
		shadowOf(web).getDownloadListener().onDownloadStart(file, "ua", c.getHeaderField("Content-Disposition"), c.getContentType(), bytes.length);
		assertTrue(page.isFinishing());
		AppOrder order = AppManager.getApp(app, 101);
		assertEquals(file, order.getFileData());
		// A disk download stores the file as the order's data link and leaves its APK link empty.
		assertEquals("", order.getFileLink());
		await("the data zip", () -> order.getStatus() == 2);
		assertArrayEquals(bytes, read(dataFile(file)));
		// the disk's zip carries the apk beside the data: unzipped, it is the apk that the installer gets
		Intent installer = started("the installer", VIEW);
		assertArrayEquals(fetch(DL + "apk/swordshadow-1.2.0.apk"), read(new File(installer.getData().getPath())));
	}

	@Test
	public void j17DataPackageUnzipsUnderTheStorageRootAfterACancelThenInstalls() throws Exception {
		HomeActivity home = home();
		String title = "天域战纪", apk = DL + "apk/skyrealm-2.5.0.apk";
		AppOrder order;
		// While the class lock is held, the finished download cannot hand its zip to the unzip
		// worker, so the label stays at "解压中" and the click can only cancel.
		synchronized (DataPackageManager.class) { // the finished download waits to hand over its data zip
			button(home, title).performClick();
			order = AppManager.getApp(app, 201);
			await("the download", () -> order.getStatus() == 2);
			assertEquals("解压中", label(home, title));
			button(home, title).performClick();
			assertTrue(stored(201).isZipCancelled());
		}
		// Broadcast 4 shows the handover, then an unzip thread that waits again with an empty
		// queue shows that the cancelled job was taken and ended.
		await("the cancelled unzip", () -> { // handed over (event 4 follows), taken and done: the unzip worker waits again
			Thread unzip = sent(4) ? (Thread) Market.field(Market.field(null, DataPackageManager.class, "instance", false), DataPackageManager.class, "downloader", false) : null;
			return unzip != null && unzip.getState() == Thread.State.WAITING && ((OrderedCache<?, ?>) Market.field(unzip, unzip.getClass(), "queue", false)).size() == 0;
		});
		File dir = new File(SystemInfo.getStorageRootPath(app), "Android/obb/com.example.skyrealm");
		// The cancel left nothing unzipped, created no obb directory and started no installer.
		assertEquals(0, order.getUnzippedSize());
		assertFalse(dir.exists());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("安装", label(home, title));
		// Clicking "安装" unzips the data and starts the installer.
		button(home, title).performClick();
		Intent installer = started("the installer", VIEW);
		assertEquals(Uri.fromFile(apkFile(apk)), installer.getData());
		assertEquals(Arrays.asList(1, 1), Arrays.asList(order.getZipStatus(), stored(201).getZipStatus()));
		// DataSize is in KB, so the unzipped bytes equal DataSize * 1024. The text file and the
		// obb file share them, so the obb's length is the total minus the text file's.
		assertEquals(order.getDataSize() * 1024, order.getUnzippedSize());
		assertEquals(order.getUnzippedSize() - new File(dir, "说明.txt").length(), new File(dir, "main.25.com.example.skyrealm.obb").length());
		// The text file inside the zip is GBK-encoded.
		assertTrue(new String(read(new File(dir, "说明.txt")), Charset.forName("GBK")).startsWith("数据包：com.example.skyrealm"));
		await("DownEnd", () -> counted("Act=DownEnd", 201));
		assertEquals("天域战纪2.5.0 数据包解压完成", toast());
	}

	@Test
	public void j18DownloadRowsShowStateAndOnlyCheckedRowsAreDeleted() throws Exception {
		// Orders a and b are paused APK-only orders of 2048 KB; c is a finished order with a 2048
		// KB data zip.
		store(1, DL + "a.apk", "", 2048, 1);
		store(2, DL + "b.apk", "", 2048, 1);
		store(3, DL + "c.apk", DL + "c.zip", 2048, 2);
		for (File f : new File[] {apkFile(DL + "a.apk"), apkFile(DL + "b.apk"), apkFile(DL + "c.apk"), dataFile(DL + "c.zip")}) {
			write(f, new byte[10]);
		}
		BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
		DownloadAdapter adapter = new DownloadAdapter(host);
		adapter.setTasks(AppManager.getApps(host));
		AppOrder a = AppManager.getApp(host, 1), b = AppManager.getApp(host, 2), c = AppManager.getApp(host, 3);
		a.setStatus(0); // a worker writes a: 512 KB of data zip, 1 MB of apk
		a.setRunning(true);
		a.setDataDownloaded(512 * 1024);
		a.setApkDownloaded(1024 * 1024);
		b.setErrorCode(2);
		c.setUnzippedSize(1024 * 1024); // half of c's data zip unzipped
		// 512 KB of data and 1 MB of APK out of 2048 KB give 25% and 50% and "1.5MB/2MB". The
		// first render has no earlier one to measure from, so it shows 0KB/s.
		assertRow(row(adapter, "游戏1"), "下载中", "暂停", "0KB/s", "1.5MB/2MB", 25, 50);
		a.setApkDownloaded(a.getApkDownloaded() + 100 * 1024);
		// 100 KB more APK between two renders reads as 100KB/s. 1124 KB of 2048 is 54.9%, cut to
		// 54, and 1636 KB shows as "1.6MB".
		assertRow(row(adapter, "游戏1"), "下载中", "暂停", "100KB/s", "1.6MB/2MB", 25, 54);
		// drawn with padding, both parts keep inside it: 25% and 54% more of the 200 px between
		CustomProgressBar bar = (CustomProgressBar) row(adapter, "游戏1").findViewById(R.id.cpb);
		bar.setPadding(8, 4, 8, 4);
		bar.layout(0, 0, 216, 20);
		bar.draw(new Canvas(Bitmap.createBitmap(216, 20, Bitmap.Config.ARGB_8888)));
		// 216 px wide minus 8 px on each side leaves 200 px, and 20 px tall minus 4 + 4 leaves 12.
		// 25% of 200 is 50, and 54% of 200 is 108, so the second part runs from 50 to 158.
		assertEquals(new Rect(0, 0, 50, 12), bar.getDrawable().getBounds());
		assertEquals(new Rect(50, 0, 158, 12), ((Drawable) Market.field(bar, CustomProgressBar.class, "secondaryDrawable", false)).getBounds());
		assertRow(row(adapter, "游戏2"), "下载文件不存在", "重试", "", "0MB/2MB", 0, 0);
		// Half of c's 2 MB zip unzipped gives 50 and the cancel option.
		assertRow(row(adapter, "游戏3"), "解压中", "取消", "0KB/s", "1MB/2MB", 50, 0);
		// Tapping a running row's status pauses it: the speed goes blank and the progress stays.
		row(adapter, "游戏1").findViewById(R.id.ll_status).performClick();
		assertRow(row(adapter, "游戏1"), "已暂停", "继续", "", "1.6MB/2MB", 25, 54);
		row(adapter, "游戏1").findViewById(R.id.iv_delete).performClick();
		row(adapter, "游戏3").findViewById(R.id.iv_delete).performClick();
		assertEquals(2, AppManager.countCheckedApps(host));
		// Only the two checked orders are removed, along with their APK and data files; b stays,
		// in the list, in the adapter and in the database.
		AppManager.removeCompletedApps(host);
		assertEquals(Arrays.asList(b), AppManager.getApps(host));
		assertEquals(1, adapter.getCount());
		assertEquals(1, DownloadDao.queryAllDownloads(host).size());
		assertTrue(apkFile(DL + "b.apk").exists());
		assertFalse(apkFile(DL + "a.apk").exists() || apkFile(DL + "c.apk").exists() || dataFile(DL + "c.zip").exists());
	}

	@Test
	public void j19ServiceLoopsNotifyAndToastInstallResults() throws Exception {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		// The app is reported as running in the background, and the service's notices are checked
		// under that state.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED; // the app in the background
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
		// Version 10 of swordshadow is installed, older than the server's, which accounts for the
		// one update in the notice.
		PackageInfo old = new PackageInfo(); // 剑影江湖 1.0 installed
		old.packageName = "com.example.swordshadow";
		old.versionCode = 10;
		old.applicationInfo = new ApplicationInfo();
		old.applicationInfo.sourceDir = "/data/app/old.apk";
		shadowOf(app.getPackageManager()).installPackage(old);
		app.getSharedPreferences("raltelio.pre", 0).edit().putString("new_game_time", "2024-06-01 00:00").commit();
		store(201, DL + "apk/skyrealm-2.5.0.apk", DL + "data/skyrealm-res.zip", 128, 2);
		write(dataFile(DL + "data/skyrealm-res.zip"), fetch(DL + "data/skyrealm-res.zip"));
		DownloadManager downloads = downloads();
		AppOrder order;
		ShadowNotificationManager notes;
		MessageService service;
		// The service is created while the download lock is held, so it finds the new download not
		// yet started and the unzip in progress, and posts notices 1 and 2 for them.
		synchronized (downloads) {
			AppInfo info = new AppInfo();
			info.setData("{AppId:102,Title:'方块消消乐',Version:'3.0.1',Size:48,FileLink:'" + DL + "apk/blockpop-3.0.1.apk'}");
			AppManager.addAppFromRecord(app, info);
			order = AppManager.getApp(app, 102);
			AppManager.getApp(app, 201).addUnzippedSize(32 * 1024); // the unzip worker's progress
			service = Robolectric.buildService(MessageService.class).create().get();
			notes = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
			assertEquals("开始下载方块消消乐3.0.1", notes.getNotification(1).tickerText.toString());
			assertEquals("开始解压游戏201", notes.getNotification(2).tickerText.toString());
		}
		await("the update and new-game notices", () -> notes.getNotification(3) != null && notes.getNotification(4) != null);
		assertEquals("1款游戏可以更新", notes.getNotification(3).tickerText.toString());
		assertEquals("有2款新游戏上线", notes.getNotification(4).tickerText.toString());
		// tapped, each notice opens its own page: updates (type 2), new games (type 3)
		assertEquals(Arrays.asList(2, 3), Stream.of(3, 4).map(id -> shadowOf(notes.getNotification(id).contentIntent).getSavedIntent()
				.getIntExtra("extra_type", 0)).toList());
		// Once the download finishes, its notice 1 is removed and the installer is started.
		await("the download's notice to go", () -> order.getStatus() == 2 && notes.getNotification(1) == null);
		started("the installer", VIEW);
		// Install results come as broadcasts on the package name plus "9"; -4 shows the storage
		// message, and -1000000 falls back to the normal installer for the given path.
		app.sendBroadcast(new Intent(app.getPackageName() + "9").putExtra("extra_arg1", -4));
		idle();
		assertEquals("存储空间不足", toast());
		app.sendBroadcast(new Intent(app.getPackageName() + "9").putExtra("extra_arg1", -1000000).putExtra("extra_object", "/x/y.apk"));
		idle();
		assertEquals("静默安装失败，已转为普通安装", toast());
		assertEquals(Uri.fromFile(new File("/x/y.apk")), started("the installer", VIEW).getData());
		// destroyed with anti-kill on (the default): it asks to start again, and its receiver and loops go with it
		service.onDestroy();
		assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(app.getPackageName() + "9")));
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
		// After three seconds with notice 2 cancelled, no loop has posted it again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(notes.getNotification(2));
	}

	@Test
	public void j20BootStartsTheServiceByItsSettingAndAnInstallDeletesTheCachedApk() throws Exception {
		AppPreferences.setBoot(app, false);
		// With the boot setting off, boot starts no service; with it on, boot starts
		// MessageService.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNull(shadowOf(app).getNextStartedService());
		AppPreferences.setBoot(app, true);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		store(102, DL + "apk/blockpop-3.0.1.apk", "", 48, 2);
		write(apkFile(DL + "apk/blockpop-3.0.1.apk"), new byte[10]);
		AppPreferences.setDelApk(app, true);
		// as the system delivers it to the manifest's receiver (Robolectric registers manifest receivers without their <data>)
		new AppStatusReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.g102")));
		idle();
		assertFalse(apkFile(DL + "apk/blockpop-3.0.1.apk").exists());
		assertEquals("已删除安装包", toast());
		assertTrue(sent(7));
	}

	@Test
	public void j33ProviderTablesThroughTheirDaos() throws Exception {
		AppOrder order = store(7, DL + "a.apk", DL + "d.zip", 100, 2);
		order.setZipStatus(1);
		order.setZipCancelled(true);
		// Inserting the same app id again replaces the row, so the count below stays at 2.
		DownloadDao.insertDownload(app, order); // replaces the row
		store(8, DL + "b.apk", "", 50, 0);
		// Only order 8, stored as running (0), becomes paused (1); order 7, finished (2), keeps
		// its status and zip fields.
		DownloadDao.resetUnfinishedDownloads(app);
		AppOrder back = stored(7);
		assertEquals(Arrays.asList(2, 2, 1, true, 100L, DL + "d.zip", "游戏7", 1), Arrays.asList(DownloadDao.queryAllDownloads(app).size(),
				back.getStatus(), back.getZipStatus(), back.isZipCancelled(), back.getSize(), back.getFileData(), back.getTitle(), stored(8).getStatus()));
		order.setStatus(1);
		DownloadDao.updateDownloadStatus(app, order);
		assertEquals(1, stored(7).getStatus());
		DownloadDao.deleteDownload(app, order);
		assertNull(stored(7));
		AppInfo info = new AppInfo();
		info.setData("{AppId:101,Title:'剑影江湖',TypeName:'角色扮演',Style:'破解',NetDisk:'网盘一#u'}");
		FavDao.insertFav(app, info);
		AppInfo fav = FavDao.queryAllFavs(app).get(0);
		// The stored style is the first two characters of TypeName, a "|", then Style: 角色扮演 and 破解
		// give "角色|破解".
		assertEquals(Arrays.asList(true, "剑影江湖", "角色|破解", "网盘一#u"), Arrays.asList(FavDao.hasFav(app, 101), fav.getTitle(), fav.getStyle(), fav.getNetDisk()));
		FavDao.deleteFav(app, 101);
		assertFalse(FavDao.hasFav(app, 101));
		// The info object still carries Style 破解 from the earlier data, and a one-character type
		// name is kept whole.
		info.setData("{AppId:102,TypeName:'棋'}"); // a type name of one character
		FavDao.insertFav(app, info);
		assertEquals("棋|破解", FavDao.queryAllFavs(app).get(0).getStyle());
		for (int[] idType : new int[][] {{5, 2}, {6, 2}, {5, 3}}) {
			SuggestDao.insertSuggest(app, idType[0], idType[1]);
		}
		// Suggestions are keyed by id and type: (5,3) exists, (6,3) does not, and type 2 holds two
		// rows, which deleteSuggestsByType removes without touching type 3.
		assertEquals(Arrays.asList(true, false, 2), Arrays.asList(SuggestDao.hasSuggest(app, 5, 3), SuggestDao.hasSuggest(app, 6, 3),
				SuggestDao.countSuggestsByType(app, 2)));
		SuggestDao.deleteSuggestsByType(app, 2);
		assertEquals(Arrays.asList(0, 1), Arrays.asList(SuggestDao.countSuggestsByType(app, 2), SuggestDao.countSuggestsByType(app, 3)));
	}

	// ---- helpers ----

	/** Home as Splash opens it, with its list loaded and the service it starts running. */
	private HomeActivity home() {
		HomeActivity home = Market.home();
		// The service Home asked for is created and started as the system would, then the wait on
		// a known row makes sure the list has loaded.
		Robolectric.buildService(MessageService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		button(home, "列国争霸");
		return home;
	}

	/** The download button of Home's list row with this title, as the list's adapter renders it. */
	private static Button button(HomeActivity home, String title) {
		// The list sits inside the pull-to-refresh view on the pager's first page, wrapped by a
		// header adapter.
		ListView list = ((PullToRefreshListView) ((ViewGroup) home.findViewById(R.id.vp)).getChildAt(0).findViewById(R.id.p2rlv)).getRefreshableView();
		Button[] hit = new Button[1];
		Market.waitFor(title, () -> {
			ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
			// Each round renders rows until one has the title, then returns that row's download
			// button; its tag holds the row's AppInfo.
			for (int i = 0; i < adapter.getCount() && hit[0] == null; i++) {
				View row = adapter.getView(i, null, list);
				hit[0] = title.equals(Market.text(row, R.id.tv_title)) ? (Button) row.findViewById(R.id.btn_download) : null;
			}
			return hit[0] != null;
		});
		return hit[0];
	}

	private static View row(DownloadAdapter adapter, String title) {
		for (int i = 0;; i++) {
			// Rendered without a parent or a view to reuse, so each call builds a new row from the
			// orders' current state.
			View row = adapter.getView(i, null, null);
			if (title.equals(Market.text(row, R.id.tv_title))) {
				return row;
			}
		}
	}

	private static void assertRow(View row, String status, String next, String speed, String size, int bar, int bar2) {
		View cpb = row.findViewById(R.id.cpb);
		// Checks the status, next-step, speed and size texts, plus the bar's two progress values
		// read from its fields.
		assertEquals(Arrays.asList(status, next, speed, size, bar, bar2), Arrays.asList(Market.text(row, R.id.tv_status), Market.text(row, R.id.tv_next_status),
				Market.text(row, R.id.tv_speed), Market.text(row, R.id.tv_size), Market.field(cpb, cpb.getClass(), "progress", false), Market.field(cpb, cpb.getClass(), "secondaryProgress", false)));
	}

	/** The download pool, started as SettingActivity restarts it; while its lock is held no worker takes an order. */
	private DownloadManager downloads() {
		// Starting the dispatcher makes sure its instance exists before its manager is read
		// through reflection.
		DownloadDispatcher.start(app);
		return (DownloadManager) Market.field(Market.field(null, DownloadDispatcher.class, "instance", false), DownloadDispatcher.class, "manager", false);
	}

	/** An order stored by an earlier run (helper.AppManager loads it on first use). */
	private AppOrder store(long id, String link, String data, long kb, int status) throws Exception {
		AppOrder order = new AppOrder();
		// The %1$d specifiers reuse the id, and the plain %d and %s take the later arguments in
		// order; store(3, c.apk, c.zip, 2048, 2) gives Title 游戏3, PackageName com.example.g3, and
		// Size and DataSize 2048.
		order.setData(String.format("{AppId:%d,Title:'游戏%1$d',PackageName:'com.example.g%1$d',Size:%d,DataSize:%d,FileLink:'%s',FileData:'%s'}",
				id, kb, data.isEmpty() ? 0 : kb, link, data));
		order.setStatus(status);
		DownloadDao.insertDownload(app, order);
		return order;
	}

	private AppOrder stored(long id) {
		// Reads straight from the database, not from the app manager's memory, so it shows what
		// was stored; an absent id gives null.
		return DownloadDao.queryAllDownloads(app).stream().filter(o -> o.getAppId() == id).findFirst().orElse(null);
	}

	private File apkFile(String link) {
		// The name is the link's hashCode, the same key the downloads use, so the same link always
		// maps to the same file.
		return new File(SystemInfo.getCachePath(app) + "/7yaz/apps/" + link.hashCode() + ".apk");
	}

	private File dataFile(String data) {
		return new File(SystemInfo.getCachePath(app) + "/7yaz/datas/" + data.hashCode());
	}

	private static byte[] read(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	private static void write(File file, byte[] bytes) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
	}

	private static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Waits while the app's timers (the service's loops) run on, a second per round. */
	private static void await(String what, BooleanSupplier condition) {
		Market.waitFor(what, () -> {
			// Each round moves the main looper on by one second, so the service's timers and
			// posted UI work run between checks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return condition.getAsBoolean();
		});
	}

	private Intent started(String what, Predicate<Intent> match) {
		Intent[] hit = new Intent[1];
		await(what, () -> {
			// Drains started activities until one matches; the ones that don't match are taken off
			// the queue and dropped.
			for (Intent i; hit[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null;) {
				hit[0] = match.test(i) ? i : null;
			}
			return hit[0] != null;
		});
		return hit[0];
	}

	private static String label(HomeActivity home, String title) {
		return button(home, title).getText().toString();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Predicate<Intent> opens(Class<?> activity) {
		return i -> i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName());
	}

	private boolean sent(int code) {
		return broadcasts().anyMatch(i -> i.getAction().equals(app.getPackageName() + code));
	}

	/** The app's broadcasts so far: a copy, as the app's threads go on adding to the list. */
	private Stream<Intent> broadcasts() {
		// Null entries are filtered out before the stream is used.
		return new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream().filter(Objects::nonNull);
	}

	/** Whether a DownStart/DownEnd count of the app reached the server (the URL its result carries). */
	private boolean counted(String act, long appId) {
		// Only RequestTask results that got a response count; their tag holds the request URL,
		// which must name both the action and the app id.
		return broadcasts().map(i -> i.getSerializableExtra("extra_object"))
				.filter(o -> o != null && o.getClass() == RequestTask.class && ((RequestTask) o).getResponse() != null)
				.map(o -> (String) Market.field(o, RequestTask.class, "tag", false)).anyMatch(u -> u.contains(act) && u.contains("AppId=" + appId));
	}
}
