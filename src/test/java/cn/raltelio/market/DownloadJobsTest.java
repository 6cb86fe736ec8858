package cn.raltelio.market;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import cn.raltelio.market.data.database.DownloadDao;
import cn.raltelio.market.data.database.FavDao;
import cn.raltelio.market.data.database.SuggestDao;
import cn.raltelio.market.data.gift.AppInfo;
import cn.raltelio.market.data.gift.AppOrder;
import cn.raltelio.market.helper.AppManager;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.service.AppStatusReceiver;
import cn.raltelio.market.service.MessageService;
import cn.raltelio.market.ui.activity.DTCheckActivity;
import cn.raltelio.market.ui.activity.DownloadTypeActivity;
import cn.raltelio.market.ui.activity.HomeActivity;
import cn.raltelio.market.ui.activity.SplashActivity;
import cn.raltelio.market.ui.adapter.DownloadAdapter;
import cn.raltelio.market.util.broadcast.DataPackageManager;
import cn.raltelio.market.util.cache.OrderedCache;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.dialog.SystemInfo;
import cn.raltelio.market.util.download.task.DownloadDispatcher;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.DownloadManager;
import cn.raltelio.market.util.ui.activity.BaseActivity;
import cn.raltelio.market.util.ui.widget.PullToRefreshListView;
import market.MarketServer;

/** Downloads, data packages, installs and the background service (J15-J20, J33) against the stand-in server's files. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
	private static final String DL = "http://dl.market-files.example/";
	private final MarketServer server = Market.startServer();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshDevice() {
		// the app's singletons outlive a test in this JVM: start from none, as a new process would
		Object dispatcher = field(null, DownloadDispatcher.class, "instance", true);
		if (dispatcher != null) {
			((DownloadManager) field(dispatcher, DownloadDispatcher.class, "dispatcher", false)).stopAll();
		}
		field(null, AppManager.class, "instance", true);
		field(null, DataPackageManager.class, "instance", true);
		MessageUtil.toast = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
		assertEquals("下载", button(home, title).getText().toString());
		DownloadManager downloads = downloads();
		AppOrder order;
		synchronized (downloads) { // no worker can take the order yet
			button(home, title).performClick();
			order = AppManager.getApp(app, 102);
			assertEquals(0, stored(102).getPriority());
			button(home, title).performClick();
			assertEquals("继续", button(home, title).getText().toString());
			assertEquals(1, stored(102).getPriority());
		}
		await("DownStart", () -> counted("Act=DownStart", 102));
		button(home, title).performClick();
		await("the apk", () -> order.getPriority() == 2);
		Intent installer = started("the installer", i -> Intent.ACTION_VIEW.equals(i.getAction()));
		assertEquals(Uri.fromFile(apkFile(apk)), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertArrayEquals(fetch(apk), Files.readAllBytes(apkFile(apk).toPath()));
		await("DownEnd", () -> counted("Act=DownEnd", 102));
		assertEquals(2, stored(102).getPriority());
		assertEquals("方块消消乐3.0.1 下载完成", ShadowToast.getTextOfLatestToast().toString());
		assertEquals("安装", button(home, title).getText().toString());
	}

	@Test
	public void partFetchesTheRestWholeAnswers416MissingIsAFileError() throws Exception {
		AppPreferences.setAutoInstall(app, false);
		HomeActivity home = home();
		String apk = DL + "apk/kingdoms-1.0.3.apk", data = DL + "data/skyrealm-res.zip";
		byte[] whole = fetch(apk), zip = fetch(data);
		write(apkFile(apk), Arrays.copyOf(whole, whole.length / 2));
		write(dataFile(data), zip);
		((AppInfo) button(home, "方块消消乐").getTag()).setFileLink(DL + "apk/missing.apk");
		for (String title : new String[] {"列国争霸", "天域战纪", "方块消消乐"}) {
			button(home, title).performClick();
		}
		AppOrder part = AppManager.getApp(app, 203), done = AppManager.getApp(app, 201), missing = AppManager.getApp(app, 102);
		await("the downloads", () -> part.getPriority() == 2 && done.getPriority() == 2 && missing.getPriority() == 1);
		assertArrayEquals(whole, Files.readAllBytes(apkFile(apk).toPath()));
		assertArrayEquals(zip, Files.readAllBytes(dataFile(data).toPath()));
		assertEquals(zip.length, done.getSizeA());
		assertEquals(fetch(DL + "apk/skyrealm-2.5.0.apk").length, done.getSizeB());
		assertEquals(2, missing.getCountM());
		assertEquals("继续", button(home, "方块消消乐").getText().toString());
	}

	@Test
	public void j16NetDiskChooserOpensTheDiskPageWhoseFileStartsTheDownload() throws Exception {
		AppPreferences.setAutoInstall(app, false);
		HomeActivity home = home();
		button(home, "剑影江湖").performClick();
		DTCheckActivity check = Robolectric.buildActivity(DTCheckActivity.class,
				started("the chooser", opens(DTCheckActivity.class))).setup().get();
		ListView disks = (ListView) check.findViewById(R.id.lv);
		assertEquals(3, disks.getAdapter().getCount());
		View first = disks.getAdapter().getView(0, null, disks);
		assertEquals("网盘一", ((Button) first.findViewById(R.id.wapdown)).getText().toString());
		first.findViewById(R.id.wapdown).performClick();
		assertTrue(check.isFinishing());
		DownloadTypeActivity page = Robolectric.buildActivity(DownloadTypeActivity.class,
				started("the disk page", opens(DownloadTypeActivity.class))).setup().get();
		WebView web = (WebView) page.findViewById(R.id.wv);
		String url = shadowOf(web).getLastLoadedUrl(), html = new String(fetch(url), "UTF-8");
		assertEquals("http://pan.market-files.example/s/101", url);
		// the page's link is followed: the WebView hands the file to its download listener
		int at = html.indexOf("href=\"") + 6;
		String file = html.substring(at, html.indexOf('"', at));
		HttpURLConnection c = (HttpURLConnection) new URL(file).openConnection();
		byte[] bytes = c.getInputStream().readAllBytes();
		shadowOf(web).getDownloadListener().onDownloadStart(file, "ua", c.getHeaderField("Content-Disposition"), c.getContentType(), bytes.length);
		assertTrue(page.isFinishing());
		AppOrder order = AppManager.getApp(app, 101);
		assertEquals(file, order.getFileData());
		assertEquals("", order.getFileLink());
		await("the data zip", () -> order.getPriority() == 2);
		assertArrayEquals(bytes, Files.readAllBytes(dataFile(file).toPath()));
	}

	@Test
	public void j17DataPackageUnzipsUnderTheStorageRootAfterACancelThenInstalls() throws Exception {
		HomeActivity home = home();
		String title = "天域战纪", apk = DL + "apk/skyrealm-2.5.0.apk";
		AppOrder order;
		synchronized (DataPackageManager.class) { // the finished download waits to hand over its data zip
			button(home, title).performClick();
			order = AppManager.getApp(app, 201);
			await("the download", () -> order.getPriority() == 2);
			assertEquals("解压中", button(home, title).getText().toString());
			button(home, title).performClick();
			assertTrue(stored(201).isFlagI());
		}
		await("the cancelled unzip", () -> { // handed over (event 4 follows), taken and done: the unzip worker waits again
			Thread unzip = sent(4) ? (Thread) field(field(null, DataPackageManager.class, "instance", false), DataPackageManager.class, "downloader", false) : null;
			return unzip != null && unzip.getState() == Thread.State.WAITING && ((OrderedCache<?, ?>) field(unzip, unzip.getClass(), "cache", false)).size() == 0;
		});
		File dir = new File(SystemInfo.getStorageRootPath(app), "Android/obb/com.example.skyrealm");
		assertEquals(0, order.getCounter());
		assertFalse(dir.exists());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("安装", button(home, title).getText().toString());
		button(home, title).performClick();
		Intent installer = started("the installer", i -> Intent.ACTION_VIEW.equals(i.getAction()));
		assertEquals(Uri.fromFile(apkFile(apk)), installer.getData());
		assertEquals(1, order.getLevel());
		assertEquals(1, stored(201).getLevel());
		assertEquals(order.getDataSize() * 1024, order.getCounter());
		assertEquals(order.getCounter() - new File(dir, "说明.txt").length(), new File(dir, "main.25.com.example.skyrealm.obb").length());
		assertTrue(new String(Files.readAllBytes(new File(dir, "说明.txt").toPath()), Charset.forName("GBK")).startsWith("数据包：com.example.skyrealm"));
		await("DownEnd", () -> counted("Act=DownEnd", 201));
		assertEquals("天域战纪2.5.0 数据包解压完成", ShadowToast.getTextOfLatestToast().toString());
	}

	@Test
	public void j18DownloadRowsShowStateAndOnlyCheckedRowsAreDeleted() throws Exception {
		store(1, DL + "a.apk", "", 2048, 1);
		store(2, DL + "b.apk", "", 2048, 1);
		store(3, DL + "c.apk", DL + "c.zip", 2048, 2);
		for (String f : new String[] {"a", "b", "c"}) {
			write(apkFile(DL + f + ".apk"), new byte[10]);
		}
		write(dataFile(DL + "c.zip"), new byte[10]);
		BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
		DownloadAdapter adapter = new DownloadAdapter(host);
		adapter.setTasks(AppManager.getApps(host));
		AppOrder a = AppManager.getApp(host, 1), b = AppManager.getApp(host, 2), c = AppManager.getApp(host, 3);
		a.setPriority(0); // a worker writes a: 512 KB of data zip, 1 MB of apk
		a.setFlagL(true);
		a.setSizeA(512 * 1024);
		a.setSizeB(1024 * 1024);
		b.setCountM(2);
		c.setCounter(1024 * 1024); // half of c's data zip unzipped
		assertRow(row(adapter, "游戏1"), "下载中", "暂停", "1.5MB/s", "1.5MB/2MB", 25, 50);
		a.setSizeB(a.getSizeB() + 100 * 1024);
		assertRow(row(adapter, "游戏1"), "下载中", "暂停", "100KB/s", "1.6MB/2MB", 25, 54);
		assertRow(row(adapter, "游戏2"), "下载文件不存在", "重试", "", "0MB/2MB", 0, 0);
		assertRow(row(adapter, "游戏3"), "解压中", "取消", "0KB/s", "1MB/2MB", 50, 0);
		row(adapter, "游戏1").findViewById(R.id.ll_status).performClick();
		assertRow(row(adapter, "游戏1"), "已暂停", "继续", "", "1.6MB/2MB", 25, 54);
		row(adapter, "游戏1").findViewById(R.id.iv_delete).performClick();
		row(adapter, "游戏3").findViewById(R.id.iv_delete).performClick();
		assertEquals(2, AppManager.countPendingApps(host));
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
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED; // the app in the background
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
		PackageInfo old = new PackageInfo();
		old.packageName = "com.example.swordshadow";
		old.versionCode = 10;
		old.applicationInfo = new ApplicationInfo();
		old.applicationInfo.packageName = old.packageName;
		old.applicationInfo.sourceDir = "/data/app/swordshadow.apk";
		shadowOf(app.getPackageManager()).installPackage(old);
		app.getSharedPreferences("raltelio.pre", 0).edit().putString("new_game_time", "2024-06-01 00:00").commit();
		store(201, DL + "apk/skyrealm-2.5.0.apk", DL + "data/skyrealm-res.zip", 128, 2);
		write(dataFile(DL + "data/skyrealm-res.zip"), fetch(DL + "data/skyrealm-res.zip"));
		DownloadManager downloads = downloads();
		AppOrder order;
		ShadowNotificationManager notes;
		synchronized (downloads) {
			AppInfo info = new AppInfo();
			info.setData("{\"AppId\":102,\"Title\":\"方块消消乐\",\"Version\":\"3.0.1\",\"Size\":48,\"FileLink\":\"" + DL + "apk/blockpop-3.0.1.apk\"}");
			AppManager.addAppFromRecord(app, info);
			order = AppManager.getApp(app, 102);
			AppManager.getApp(app, 201).addCounter(32 * 1024); // the unzip worker's progress
			MessageService service = Robolectric.buildService(MessageService.class).create().get();
			notes = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
			assertEquals("开始下载方块消消乐3.0.1", notes.getNotification(1).tickerText.toString());
			assertEquals("开始解压游戏201", notes.getNotification(2).tickerText.toString());
		}
		await("the update and new-game notices", () -> notes.getNotification(3) != null && notes.getNotification(4) != null);
		assertEquals("1款游戏可以更新", notes.getNotification(3).tickerText.toString());
		assertEquals("有2款新游戏上线", notes.getNotification(4).tickerText.toString());
		await("the download's notice to go", () -> order.getPriority() == 2 && notes.getNotification(1) == null);
		started("the installer", i -> Intent.ACTION_VIEW.equals(i.getAction()));
		app.sendBroadcast(new Intent(app.getPackageName() + "9").putExtra("extra_arg1", -4));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("存储空间不足", ShadowToast.getTextOfLatestToast().toString());
		app.sendBroadcast(new Intent(app.getPackageName() + "9").putExtra("extra_arg1", -1000000).putExtra("extra_object", "/x/y.apk"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("静默安装失败，已转为普通安装", ShadowToast.getTextOfLatestToast().toString());
		assertEquals(Uri.fromFile(new File("/x/y.apk")), started("the installer", i -> Intent.ACTION_VIEW.equals(i.getAction())).getData());
	}

	@Test
	public void j20BootStartsTheServiceByItsSettingAndAnInstallDeletesTheCachedApk() throws Exception {
		AppPreferences.setBoot(app, false);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		AppPreferences.setBoot(app, true);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		store(102, DL + "apk/blockpop-3.0.1.apk", "", 48, 2);
		write(apkFile(DL + "apk/blockpop-3.0.1.apk"), new byte[10]);
		AppPreferences.setDelApk(app, true);
		// as the system delivers it to the manifest's receiver (Robolectric registers manifest receivers without their <data>)
		new AppStatusReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.g102")));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(apkFile(DL + "apk/blockpop-3.0.1.apk").exists());
		assertEquals("已删除安装包", ShadowToast.getTextOfLatestToast().toString());
		assertTrue(sent(7));
	}

	@Test
	public void j33ProviderTablesThroughTheirDaos() throws Exception {
		AppOrder order = store(7, DL + "a.apk", DL + "d.zip", 100, 2);
		order.setLevel(1);
		order.setFlagI(true);
		order.setTimeC(1234);
		DownloadDao.insertDownload(app, order); // replaces the row
		store(8, DL + "b.apk", "", 50, 0);
		DownloadDao.resetUnfinishedDownloads(app);
		AppOrder back = stored(7);
		assertEquals(2, DownloadDao.queryAllDownloads(app).size());
		assertEquals(Arrays.asList(2, 1, true, 1234L, 100L, DL + "d.zip", "游戏7"), Arrays.asList(back.getPriority(), back.getLevel(),
				back.isFlagI(), back.getTimeC(), back.getSize(), back.getFileData(), back.getTitle()));
		assertEquals(1, stored(8).getPriority());
		order.setPriority(1);
		order.setFlagI(false);
		DownloadDao.updateDownloadStatus(app, order);
		assertEquals(Arrays.asList(1, false), Arrays.asList(stored(7).getPriority(), stored(7).isFlagI()));
		DownloadDao.deleteDownload(app, order);
		assertNull(stored(7));
		AppInfo info = new AppInfo();
		info.setData("{\"AppId\":101,\"Title\":\"剑影江湖\",\"TypeName\":\"角色扮演\",\"Style\":\"破解\",\"NetDisk\":\"网盘一#u\"}");
		FavDao.insertFav(app, info);
		assertTrue(FavDao.hasFav(app, 101));
		AppInfo fav = FavDao.queryAllFavs(app).get(0);
		assertEquals(Arrays.asList("剑影江湖", "角色|破解", "网盘一#u"), Arrays.asList(fav.getTitle(), fav.getStyle(), fav.getNetDisk()));
		FavDao.deleteFav(app, 101);
		assertFalse(FavDao.hasFav(app, 101));
		SuggestDao.insertSuggest(app, 5, 2);
		SuggestDao.insertSuggest(app, 6, 2);
		SuggestDao.insertSuggest(app, 5, 3);
		assertTrue(SuggestDao.hasSuggest(app, 5, 3));
		assertFalse(SuggestDao.hasSuggest(app, 6, 3));
		assertEquals(2, SuggestDao.countSuggestsByType(app, 2));
		SuggestDao.deleteSuggestsByType(app, 2);
		assertEquals(Arrays.asList(0, 1), Arrays.asList(SuggestDao.countSuggestsByType(app, 2), SuggestDao.countSuggestsByType(app, 3)));
	}

	// ---- helpers ----

	/** Home as Splash opens it, with its list loaded and the service it starts running. */
	private HomeActivity home() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, started("Home", opens(HomeActivity.class))).setup().get();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(MessageService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(MessageService.class, service).create().startCommand(0, 1);
		button(home, "列国争霸");
		return home;
	}

	/** The download button of the Home list row with this title, as the list's adapter renders it. */
	private static Button button(HomeActivity home, String title) {
		ListView list = ((PullToRefreshListView) ((ViewGroup) home.findViewById(R.id.vp)).getChildAt(0).findViewById(R.id.p2rlv)).getRefreshableView();
		Button[] hit = new Button[1];
		Market.waitFor(title, () -> {
			ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
			for (int i = 0; i < adapter.getCount() && hit[0] == null; i++) {
				View row = adapter.getView(i, null, list);
				hit[0] = title.equals(((TextView) row.findViewById(R.id.tv_title)).getText().toString()) ? (Button) row.findViewById(R.id.btn_download) : null;
			}
			return hit[0] != null;
		});
		return hit[0];
	}

	private static View row(DownloadAdapter adapter, String title) {
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, null);
			if (title.equals(((TextView) row.findViewById(R.id.tv_title)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError(title);
	}

	private static void assertRow(View row, String status, String next, String speed, String size, int bar, int bar2) {
		View cpb = row.findViewById(R.id.cpb);
		assertEquals(Arrays.asList(status, next, speed, size, bar, bar2), Arrays.asList(text(row, R.id.tv_status), text(row, R.id.tv_next_status),
				text(row, R.id.tv_speed), text(row, R.id.tv_size), field(cpb, cpb.getClass(), "progress", false), field(cpb, cpb.getClass(), "secondaryProgress", false)));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The download pool, started as SettingActivity restarts it; holding its lock keeps its workers from taking orders. */
	private DownloadManager downloads() {
		DownloadDispatcher.start(app);
		return (DownloadManager) field(field(null, DownloadDispatcher.class, "instance", false), DownloadDispatcher.class, "dispatcher", false);
	}

	/** An order stored by an earlier run of the app (helper.AppManager loads it on first use). */
	private AppOrder store(long id, String link, String data, long kb, int status) {
		AppOrder order = new AppOrder();
		order.setAppId(id);
		order.setTitle("游戏" + id);
		order.setPackageName("com.example.g" + id);
		order.setSize(kb);
		order.setDataSize(data.isEmpty() ? 0 : kb);
		order.setFileLink(link);
		order.setFileData(data);
		order.setPriority(status);
		DownloadDao.insertDownload(app, order);
		return order;
	}

	private AppOrder stored(long id) {
		return DownloadDao.queryAllDownloads(app).stream().filter(o -> o.getAppId() == id).findFirst().orElse(null);
	}

	private File apkFile(String link) {
		return new File(SystemInfo.getCachePath(app) + "/7yaz/apps/" + link.hashCode() + ".apk");
	}

	private File dataFile(String data) {
		return new File(SystemInfo.getCachePath(app) + "/7yaz/datas/" + data.hashCode());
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
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return condition.getAsBoolean();
		});
	}

	private Intent started(String what, Predicate<Intent> match) {
		Intent[] hit = new Intent[1];
		await(what, () -> {
			for (Intent i; hit[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null;) {
				hit[0] = match.test(i) ? i : null;
			}
			return hit[0] != null;
		});
		return hit[0];
	}

	private static Predicate<Intent> opens(Class<?> activity) {
		return i -> i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName());
	}

	private boolean sent(int code) {
		return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().equals(app.getPackageName() + code));
	}

	/** Whether a DownStart/DownEnd count of the app reached the server (the URL its result carries). */
	private boolean counted(String act, long appId) {
		return shadowOf(app).getBroadcastIntents().stream().map(i -> i.getSerializableExtra("extra_object"))
				.filter(o -> o != null && o.getClass() == RequestTask.class && ((RequestTask) o).getSource() == cn.raltelio.market.util.result.TaskThread.ErrorType.NONE)
				.map(o -> (String) field(o, RequestTask.class, "tag", false)).anyMatch(u -> u.contains(act) && u.contains("AppId=" + appId));
	}

	/** Reads a private field (of target, or static when target is null); clear also sets it to null. */
	private static Object field(Object target, Class<?> type, String name, boolean clear) {
		try {
			java.lang.reflect.Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			Object value = f.get(target);
			if (clear) {
				f.set(target, null);
			}
			return value;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
