/*
 * Drives the app manager's installed and updates tabs from Home and checks what the app shows and
 * starts. Before each test the app's shared managers are dropped, and five packages with APK files
 * of set sizes are installed; three of them have older versions than the server lists. Each test
 * opens Home, reaches the manager either by its button or by a notification-style intent, and
 * waits for the lists to fill from the app's background work. Rows are read by rendering them
 * through the wrapped adapter, and the uninstall, detail and launch intents are read from the
 * activity's started-activity queue.
 */
package cn.raltelio.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import cn.raltelio.market.data.gift.AppInfo;
import cn.raltelio.market.helper.AppManager;
import cn.raltelio.market.ui.activity.AppDetailActivity;
import cn.raltelio.market.ui.activity.AppManagerActivity;
import cn.raltelio.market.ui.activity.HomeActivity;
import cn.raltelio.market.ui.adapter.InstalledAppAdapter;
import cn.raltelio.market.ui.adapter.UpdateAppAdapter;
import cn.raltelio.market.util.download.task.DownloadDispatcher;
import cn.raltelio.market.util.ui.widget.SlidingDoorLayout;
import market.MarketServer;

/**
 * The app manager (J21 installed tab, J22 updates tab) against the stand-in server, with the stand-in's packages
 * installed in older versions than the server's (so updates exist) plus one without an update.
 */
@RunWith(RobolectricTestRunner.class)
public class AppManagerJobsTest {
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();
	private final MarketServer server = Market.startServer();

	@Before
	public void installApps() throws Exception {
		// The app's singletons outlive a test in this JVM: drop them so this test starts from its own application.
		Market.drop(AppManager.class);
		Market.drop(DownloadDispatcher.class);
		// The root filesystem reports 1 << 20 (1,048,576) total, free and available blocks, so the
		// app's storage queries find a mounted, non-empty volume.
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
		// The version codes are older than the server's for three packages; blockpop at 301 gets
		// no update, and the system-flagged settings package must stay out of the installed tab.
		install("com.example.swordshadow", "剑影江湖", 10, "1.0.0", 300, 0);
		install("com.example.skyrealm", "天域战纪", 20, "2.0.0", 2048, 0);
		install("com.example.kingdoms", "列国争霸", 100, "1.0.0", 40, 0);
		install("com.example.blockpop", "方块消消乐", 301, "3.0.1", 48, 0);
		install("com.android.settings", "设置", 35, "15", 10, ApplicationInfo.FLAG_SYSTEM);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void installedTabShowsUserAppsAndOpensDetailLaunchesAndUninstallsARow() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		((SlidingDoorLayout) home.findViewById(R.id.sdl)).moveLeft();
		home.findViewById(R.id.btn_app_manager).performClick();
		AppManagerActivity am = open(shadowOf(home).getNextStartedActivity());
		ListView list = list(am, InstalledAppAdapter.class);
		// Five rows: the four user packages plus the app itself, with the system package left out.
		Market.waitFor("the installed apps", () -> adapter(list).getCount() == 5);
		assertEquals("已安装(5)", ((TextView) am.findViewById(R.id.rb_installed)).getText().toString());

		int row = rowOf(list, "天域战纪");
		View view = row(list, row);
		assertEquals("2.0.0", Market.text(view, R.id.tv_version));
		// 2048 KB of APK, written by install, is 2,097,152 bytes and is shown as "2MB".
		assertEquals("2MB", Market.text(view, R.id.tv_size));
		assertNotNull(((ImageView) view.findViewById(R.id.iv_photo)).getDrawable());
		// user apps (the market itself among them), no system app
		assertEquals(List.of("游戏市场", "剑影江湖", "天域战纪", "列国争霸", "方块消消乐"), titles(list));

		// Clicking the row's centre expands it, and the freshly rendered row must then show the
		// expanded area with its buttons.
		view.findViewById(R.id.rl_center).performClick();
		view = row(list, row);
		assertEquals(View.VISIBLE, view.findViewById(R.id.ll_expand).getVisibility());
		view.findViewById(R.id.btn_detail).performClick();
		Intent[] next = new Intent[1];
		Market.waitFor("the detail screen", () -> (next[0] = shadowOf(am).getNextStartedActivity()) != null);
		assertEquals(AppDetailActivity.class.getName(), next[0].getComponent().getClassName());
		AppInfo detail = (AppInfo) next[0].getSerializableExtra("extra_app");
		// The detail screen gets the server's record for the installed package, which has app id
		// 201.
		assertEquals(201, detail.getAppId());
		assertEquals("天域战纪", detail.getTitle());

		view.findViewById(R.id.btn_launch).performClick();
		// This works only because install registered a launcher activity for the package.
		assertEquals("com.example.skyrealm", shadowOf(am).getNextStartedActivity().getComponent().getPackageName());

		// On the installed tab, the row's operation uninstalls: the toast shows at once, and the
		// delete request is started from another thread.
		view.findViewById(R.id.ll_operation).performClick();
		assertEquals("卸载成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("com.example.skyrealm"), uninstalled(am, 1));
		// The row leaves the list at once, without waiting for the system to report the removal.
		assertEquals(List.of("游戏市场", "剑影江湖", "列国争霸", "方块消消乐"), titles(list));
	}

	@Test
	public void uninstallingSelectedRowsRemovesEachSelectedRowOnce() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// the updates counted, then listed, before any is uninstalled: the list's reply looks up their packages
		Market.waitFor("Home's update count", () -> home.findViewById(R.id.tv_update_count).getVisibility() == View.VISIBLE);
		((SlidingDoorLayout) home.findViewById(R.id.sdl)).moveLeft();
		home.findViewById(R.id.btn_app_manager).performClick();
		AppManagerActivity am = open(shadowOf(home).getNextStartedActivity());
		ListView list = list(am, InstalledAppAdapter.class);
		Market.waitFor("the installed apps", () -> adapter(list).getCount() == 5);
		// Both tabs must be loaded before rows are selected, or the update list's reply could look
		// up packages that are already gone.
		Market.waitFor("the updates", () -> adapter(list(am, UpdateAppAdapter.class)).getCount() == 3);

		// two neighbouring rows and the last one
		for (int i : new int[] {1, 2, 4}) {
			row(list, i).findViewById(R.id.iv_delete).performClick();
		}
		assertEquals(View.VISIBLE, am.findViewById(R.id.rl_delete).getVisibility());
		// Selecting rows shows the delete bar, and its count follows the number of selected rows.
		assertEquals("删除(3)", Market.text(am.getWindow().getDecorView(), R.id.tv_delete));
		am.findViewById(R.id.iv_delete).performClick();

		List<String> gone = uninstalled(am, 3);
		// The requests come from separate threads in any order, so they are sorted before being
		// compared.
		gone.sort(null);
		assertEquals(List.of("com.example.blockpop", "com.example.skyrealm", "com.example.swordshadow"), gone);
		assertEquals(List.of("游戏市场", "列国争霸"), titles(list));
		// Once the selected rows are gone, the delete bar hides again, and no detail or launch
		// screen was started on the way.
		assertEquals(View.INVISIBLE, am.findViewById(R.id.rl_delete).getVisibility());
		assertNull(shadowOf(am).getNextStartedActivity());
	}

	@Test
	public void updatesTabFromTheNotificationUpdatesIgnoresAndBringsBackIgnored() throws Exception {
		ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
		TextView badge = (TextView) first.get().findViewById(R.id.tv_update_count);
		Market.waitFor("Home's update count", () -> badge.getVisibility() == View.VISIBLE);
		assertEquals("3", badge.getText().toString());
		// The first Home is torn down so that the intent below builds a new Home, as tapping the
		// notification would.
		first.pause().stop().destroy();

		// the update notification: Home (cleared to the top) with extra_type 2
		Intent tap = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("extra_type", 2);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
		Intent open = shadowOf(home).getNextStartedActivity();
		// Home turns the notification's type into extra_type 1 when it starts the manager.
		assertEquals(1, open.getIntExtra("extra_type", 0));
		AppManagerActivity am = open(open);
		ListView list = list(am, UpdateAppAdapter.class);
		Market.waitFor("the updates", () -> adapter(list).getCount() == 3);
		assertEquals(List.of("剑影江湖", "天域战纪", "列国争霸"), titles(list));
		assertEquals("可升级(3)", ((TextView) am.findViewById(R.id.rb_update)).getText().toString());
		// The 300 KB APK of 剑影江湖 is shown as "0.3MB".
		assertEquals("0.3MB", Market.text(row(list, rowOf(list, "剑影江湖")), R.id.tv_size));

		// update: the download starts, the label follows the order every 1.5 s
		row(list, rowOf(list, "列国争霸")).findViewById(R.id.ll_operation).performClick();
		// The click creates a download order for app 203 right away.
		assertNotNull(AppManager.getApp(am, 203));
		Market.waitFor("the label of the downloaded update", () -> {
			// Each round moves the main looper on by 1.5 s, so the timer that refreshes the labels
			// gets to run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			// This reads the row that is on screen, not a fresh render, because the timer updates
			// the views already shown.
			return "安装".equals(shownLabel(list, "列国争霸"));
		});
		assertEquals("升级", shownLabel(list, "剑影江湖"));

		// ignore: stored, the row leaves, the counts follow
		row(list, rowOf(list, "天域战纪")).findViewById(R.id.btn_ignore).performClick();
		TextView clear = (TextView) am.findViewById(R.id.tv_clear_ignore);
		Market.waitFor("the clear-ignore count", () -> clear.getVisibility() == View.VISIBLE);
		assertEquals("清除忽略(1)", clear.getText().toString());
		assertEquals(2, adapter(list).getCount());
		TextView homeBadge = (TextView) home.findViewById(R.id.tv_update_count);
		Market.waitFor("Home's update count without the ignored app", () -> "2".equals(homeBadge.getText().toString()));

		// clear ignore: the ignored one is back
		clear.performClick();
		// The clear button hides at once, but the list refills later, so the test waits for the
		// row to come back.
		assertEquals(View.INVISIBLE, clear.getVisibility());
		Market.waitFor("the updates again", () -> titles(list).contains("天域战纪"));
		assertEquals(List.of("剑影江湖", "天域战纪", "列国争霸"), titles(list));
		assertEquals("可升级(3)", ((TextView) am.findViewById(R.id.rb_update)).getText().toString());
	}

	/**
	 * Writes an APK file of kb * 1024 bytes (2048 gives 2,097,152), so the sizes the app shows
	 * come from a real file. It then registers the package with a launcher activity named pkg +
	 * ".Main", so it can be launched.
	 */
	private void install(String pkg, String label, int code, String name, int kb, int flags) throws Exception {
		File apk = tmp.newFile(pkg + ".apk");
		try (RandomAccessFile f = new RandomAccessFile(apk, "rw")) {
			f.setLength(kb * 1024L);
		}
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = code;
		info.versionName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.flags = flags;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = apk.getPath();
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
	}

	private static AppManagerActivity open(Intent intent) {
		assertEquals(AppManagerActivity.class.getName(), intent.getComponent().getClassName());
		// The manager is built from the very intent Home started, so its extras choose the tab.
		return Robolectric.buildActivity(AppManagerActivity.class, intent).setup().get();
	}

	/** The packages of the next n uninstall requests the screen started (they start on their own threads). */
	private static List<String> uninstalled(Activity activity, int n) {
		List<String> packages = new ArrayList<String>();
		Market.waitFor(n + " uninstall requests", () -> {
			Intent next;
			while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
				assertEquals(Intent.ACTION_DELETE, next.getAction());
				packages.add(next.getData().getSchemeSpecificPart());
			}
			return packages.size() >= n;
		});
		return packages;
	}

	/**
	 * Finds, among the pager's pages, the list whose wrapped adapter has the given type; no such
	 * list fails the test.
	 */
	private static ListView list(Activity activity, Class<? extends BaseAdapter> type) {
		ViewGroup pages = (ViewGroup) activity.findViewById(R.id.vp);
		for (int i = 0; i < pages.getChildCount(); i++) {
			ListView lv = (ListView) pages.getChildAt(i).findViewById(R.id.lv);
			if (type.isInstance(adapter(lv))) {
				return lv;
			}
		}
		throw new AssertionError("no list of " + type.getSimpleName());
	}

	private static BaseAdapter adapter(ListView list) {
		// The list adds headers or footers, so its adapter is a HeaderViewListAdapter and the rows
		// come from the wrapped one.
		return (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** Row i as the list's own adapter renders it (getItem returns null). */
	private static View row(ListView list, int i) {
		// With no view to reuse, every call builds a new view, which shows the current state but
		// is not the view on screen.
		return adapter(list).getView(i, null, list);
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter(list).getCount(); i++) {
			// Renders every row once per call, so the titles follow the adapter's data as it
			// stands.
			titles.add(Market.text(row(list, i), R.id.tv_title));
		}
		return titles;
	}

	private static int rowOf(ListView list, String title) {
		int i = titles(list).indexOf(title);
		// A missing title fails with the title as the message, not with index -1.
		assertTrue(title, i >= 0);
		return i;
	}

	/** The operation label of the row on screen showing title. */
	private static String shownLabel(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			// Children without an operation label, such as headers and footers, are skipped; a
			// title not on screen gives null.
			if (child.findViewById(R.id.tv_operation) != null && title.equals(Market.text(child, R.id.tv_title))) {
				return Market.text(child, R.id.tv_operation);
			}
		}
		return null;
	}
}
