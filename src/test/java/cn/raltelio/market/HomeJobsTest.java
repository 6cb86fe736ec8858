/*
 * Robolectric tests that start HomeActivity and drive its home-screen jobs through real views:
 * taps, swipes, pulls, menu entries and the back key. Each test builds a new MarketServer in a
 * field initializer, and stopServer shuts it down afterwards; freshProcess clears app state before
 * the activity is built. The helpers reach the outer ViewPager's pages through the
 * ViewPagerAdapter "pages" field, unwrap each list's HeaderViewListAdapter, and render rows to
 * read their titles. drag and pull send synthetic touch sequences, and idle moves the paused main
 * looper's clock so timed work runs.
 */
package cn.raltelio.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.DataSetObserver;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import cn.raltelio.market.data.gift.AlbumInfo;
import cn.raltelio.market.data.gift.AppInfo;
import cn.raltelio.market.helper.AppManager;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.response.ApplyFilterTask;
import cn.raltelio.market.ui.activity.AppDetailActivity;
import cn.raltelio.market.ui.activity.AppManagerActivity;
import cn.raltelio.market.ui.activity.FavActivity;
import cn.raltelio.market.ui.activity.FileExplorer;
import cn.raltelio.market.ui.activity.GiftActivity;
import cn.raltelio.market.ui.activity.HomeActivity;
import cn.raltelio.market.ui.activity.LoginActivity;
import cn.raltelio.market.ui.activity.SearchActivity;
import cn.raltelio.market.ui.activity.SettingActivity;
import cn.raltelio.market.ui.activity.SubjectActivity;
import cn.raltelio.market.ui.activity.SubjectDetailActivity;
import cn.raltelio.market.ui.activity.WebActivity;
import cn.raltelio.market.ui.adapter.ViewPagerAdapter;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.http.request.ApiResponse;
import cn.raltelio.market.util.ui.widget.PullToRefreshListView;
import cn.raltelio.market.util.ui.widget.SlidingDoorLayout;
import market.MarketServer;

/** Home's jobs (J1-J7 and back twice), each from the launcher's Splash against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
	/**
	 * Titles of the six newest apps in the order page 0 lists them. j1 and the paging test both
	 * expect exactly this list.
	 */
	private static final String[] NEWEST = {"天域战纪", "剑影江湖", "天域战纪 修改版", "方块消消乐", "列国争霸", "魔域 BT版"};
	/**
	 * JUnit makes a new instance for each test, so each test gets its own server, which stopServer
	 * stops.
	 */
	private final MarketServer server = Market.startServer();

	@Before
	public void freshProcess() throws Exception {
		// Each test is a new process: the app's singletons must not carry over from an earlier test.
		Market.drop(AppManager.class);
		MessageUtil.toast = null;
	}

	@After
	public void stopServer() {
		// Stopped after every test so the next test's server is the only one running.
		server.stop();
	}

	@Test
	public void j1SplashPrefetchesAdsAndFirstPageWhichHomeShowsAtOnce() throws Exception {
		HomeActivity home = Market.home();
		// The stored ad reply holds three entries under "Data". The three banners and three dots
		// checked below must match that count.
		assertEquals(3, new JSONObject(AppPreferences.getHomeAd(home)).getJSONArray("Data").length());
		// PageIndex 1 shows that only the first page was stored before Home started.
		assertEquals(1, new JSONObject(AppPreferences.getHomeApp(home)).getInt("PageIndex"));
		// Home asks for neither on start: what it shows is what Splash stored.
		assertEquals(Arrays.asList(NEWEST), titles(list(home, 0)));
		assertEquals(3, banners(home).getAdapter().getCount());
		assertEquals(3, ((RadioGroup) home.findViewById(R.id.rg_ad)).getChildCount());
	}

	@Test
	public void j2BannersAdvanceEvery5sAndOpenAppOrSubject() {
		HomeActivity home = Market.home();
		// A finger's tap on the first banner, then a swipe across the list below it: the tabs page on.
		View root = home.getWindow().getDecorView(), pager = banners(home);
		// getLocationInWindow gives the pager's offset in the window, so touches sent to the decor
		// view land on its centre.
		int[] at = new int[2];
		pager.getLocationInWindow(at);
		float x = at[0] + pager.getWidth() / 2f, y = at[1] + pager.getHeight() / 2f;
		// Equal start and end points make a tap rather than a swipe.
		drag(root, x, y, x, y);
		// idle(0) runs tasks already due without moving the clock, so the click's activity start
		// gets recorded.
		idle(0);
		assertEquals(AppDetailActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// A horizontal drag of 500 px to the left, one banner height lower, lands on the list
		// below the banners and moves the outer pager to tab 1.
		drag(root, x + 250, y + pager.getHeight(), x - 250, y + pager.getHeight());
		assertEquals(1, ((ViewPager) home.findViewById(R.id.vp)).getCurrentItem());

		RadioGroup dots = (RadioGroup) home.findViewById(R.id.rg_ad);
		assertTrue(((RadioButton) dots.getChildAt(0)).isChecked());
		// Moving the clock by 5000 ms triggers one automatic banner step: item 0 goes to 1, and
		// dot 1 becomes checked.
		idle(5000);
		assertEquals(1, banners(home).getCurrentItem());
		assertTrue(((RadioButton) dots.getChildAt(1)).isChecked());

		// banner() picks the pager child whose tv_title matches, so the click reaches that
		// banner's image whatever its position.
		banner(home, "天域战纪 新服开启").performClick();
		Intent app = shadowOf(home).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), app.getComponent().getClassName());
		assertEquals(201, ((AppInfo) app.getSerializableExtra("extra_app")).getAppId());
		banner(home, "本周精选").performClick();
		Intent subject = shadowOf(home).getNextStartedActivity();
		assertEquals(SubjectDetailActivity.class.getName(), subject.getComponent().getClassName());
		assertEquals(1, ((AlbumInfo) subject.getSerializableExtra("extra_subject")).getAlbumId());
	}

	@Test
	public void j2QuickFiltersShowTheNewTabFilteredAndTitled() {
		HomeActivity home = Market.home();
		int[] buttons = {R.id.btn_pojie_game, R.id.btn_china_game, R.id.btn_aiwu_game, R.id.btn_modify_game};
		String[] titles = {"破解游戏", "汉化游戏", "BT网游", "修改游戏"};
		// Expected 最新 rows for each filter, in button order. The last filter matches no app, so an
		// empty list is expected.
		List<List<String>> rows = Arrays.asList(Arrays.asList("剑影江湖"), Arrays.asList("剑影江湖"), Arrays.asList("魔域 BT版"), Arrays.asList());
		for (int i = 0; i < buttons.length; i++) {
			// Each round starts from the home tab because the filter buttons are looked up inside
			// page 0's list.
			click(home, R.id.rb_home_page);
			list(home, 0).findViewById(buttons[i]).performClick();
			assertTrue(((RadioButton) home.findViewById(R.id.rb_new)).isChecked());
			assertEquals(titles[i], Market.text(home, R.id.tv_class));
			waitForRows(home, 1, rows.get(i));
		}
		// Back on the home tab the filter is dropped.
		click(home, R.id.rb_home_page);
		assertEquals("单机游戏", Market.text(home, R.id.tv_class));
		// Leaving the filter resets sortType to -1 as well as the title.
		assertEquals(-1, home.sortType);
	}

	@Test
	@Config(qualifiers = "+h470dp") // a shorter phone: the fourth row reaches past its end
	public void j2ListPagesWithFooterPullReloadsAndButtonsRelabel() throws Exception {
		// With four apps a page, the six newest come as page 1 with 4 rows and page 2 with 2 rows.
		Market.pageSize(server, 4);
		// versionCode 10 for this package is what makes its row show the upgrade label checked
		// further down.
		install("com.example.swordshadow", 10);
		HomeActivity home = Market.home();
		ListView list = list(home, 0);
		// Laid out, four rows leave one below the screen's end: page 2 follows.
		waitForRows(home, 0, Arrays.asList(NEWEST));
		List<String> shown = new ArrayList<String>();
		// The observer records the row and footer counts on each data change, so the order of the
		// two reloads can be checked afterwards.
		rows(list).registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				shown.add(rows(list).getCount() + " rows, footer " + list.getFooterViewsCount());
			}
		});
		// Kept so the test can show that the pull also replaced the banner adapter, not just the
		// rows.
		Object ads = banners(home).getAdapter();
		// The PullToRefreshListView is the list's grandparent in the layout.
		PullToRefreshListView pull = (PullToRefreshListView) list.getParent().getParent();
		pull(pull);
		assertTrue(pull.isRefreshing());
		Market.waitFor("ads, then pages 1 and 2", () -> shown.size() == 2);
		assertNotSame(ads, banners(home).getAdapter());
		assertEquals(Arrays.asList("4 rows, footer 1", "6 rows, footer 1"), shown);
		// The footer is gone once the last page is in, yet onChanged never saw it removed. Both
		// recorded states still show "footer 1".
		assertEquals(0, list.getFooterViewsCount());
		assertFalse(pull.isRefreshing());

		// 剑影江湖, second row: installed older, its button is set back to 升级 within a second.
		Button download = (Button) list.getChildAt(3).findViewById(R.id.btn_download);
		// The label is blanked and not re-bound, so the check passes only if something rewrites it
		// within one second of looper time.
		download.setText("");
		idle(1000);
		assertEquals("升级", download.getText().toString());

		// A later pull tells the time of the last refresh, not the time of the pull.
		TextView date = (TextView) pull.findViewById(R.id.tv_p2r_date);
		String refreshed = date.getText().toString();
		// A real 1.1 s wait means a label re-stamped at this pull would show a different second.
		Thread.sleep(1100);
		pull(pull);
		assertEquals(refreshed, date.getText().toString());
	}

	@Test
	public void j3TabsLoadOnFirstShowWithTheCurrentFilters() throws Exception {
		Market.pageSize(server, 4);
		// Eight single games in all, so each tab needs two pages of four.
		moreSingleGames();
		HomeActivity home = Market.home();
		int[] tabs = {R.id.rb_new, R.id.rb_hot, R.id.rb_fine, R.id.rb_love};
		// Eight games, four a page: a first page that fits on the screen asks for the second.
		String[][] rows = {{"雪原猎人", "剑影江湖", "星际矿工", "方块消消乐", "像素赛车", "深海探险", "魔域 BT版", "农场物语"},
				{"剑影江湖", "雪原猎人", "方块消消乐", "星际矿工", "像素赛车", "深海探险", "魔域 BT版", "农场物语"},
				{"方块消消乐", "雪原猎人", "像素赛车", "剑影江湖", "星际矿工", "深海探险", "农场物语", "魔域 BT版"},
				{"雪原猎人", "方块消消乐", "像素赛车", "剑影江湖", "星际矿工", "深海探险", "农场物语", "魔域 BT版"}};
		for (int i = 0; i < tabs.length; i++) {
			click(home, tabs[i]);
			// Tab button i sits on pager page i + 1, because page 0 is the home list.
			waitForRows(home, i + 1, Arrays.asList(rows[i]));
		}
		// From 最新 a swipe back to 首页 and, while the pager settles with 热门 still beside it, a quick filter.
		click(home, R.id.rb_new);
		View pager = home.findViewById(R.id.vp);
		int[] at = new int[2];
		pager.getLocationInWindow(at);
		float x = at[0] + pager.getWidth() / 2f, y = at[1] + pager.getHeight() / 2f;
		// A 500 px drag to the right from 最新 heads back to page 0. No idle follows, so the filter
		// click below lands while the pager is still moving.
		drag(home.getWindow().getDecorView(), x - 250, y, x + 250, y);
		list(home, 0).findViewById(R.id.btn_china_game).performClick();
		waitForRows(home, 1, Arrays.asList("雪原猎人", "剑影江湖"));
		click(home, R.id.rb_hot);
		waitForRows(home, 2, Arrays.asList("剑影江湖", "雪原猎人"));
		// The emptied tabs asked for no page past the replies' page count.
		for (ShadowLog.LogItem url : ShadowLog.getLogsForTag("urlStr")) {
			if (url.msg.contains("AppList.aspx") && url.msg.contains("ClassId=2&")) {
				// The regex keeps only the Page number. For example, "...?ClassId=2&Page=2&..."
				// yields 2.
				int page = Integer.parseInt(url.msg.replaceFirst(".*[?&]Page=(\\d+).*", "$1"));
				// Filtered requests (Language=cn) may ask for at most page 1, since two games fit
				// one page. Others may ask for up to page 2, since eight games at four a page make
				// two pages.
				assertTrue(url.msg, page <= (url.msg.contains("Language=cn") ? 1 : 2));
			}
		}
	}

	@Test
	public void j4CategoryPickFiltersTheNewTabByTypeAndTitlesIt() {
		HomeActivity home = Market.home();
		click(home, R.id.rb_type);
		// Page 5 of the outer pager holds the category grid.
		ListView grid = list(home, 5);
		// The grid adapter has two rows. Each row carries numbered cells such as tv_title1 and
		// ll1, and the first cell is used here.
		Market.waitFor("AppType grid", () -> rows(grid).getCount() == 2);
		View first = rows(grid).getView(0, null, grid);
		assertEquals("角色扮演", ((TextView) first.findViewById(R.id.tv_title1)).getText().toString());
		assertEquals("1", ((TextView) first.findViewById(R.id.tv_count1)).getText().toString());
		first.findViewById(R.id.ll1).performClick();
		assertTrue(((RadioButton) home.findViewById(R.id.rb_new)).isChecked());
		assertEquals("角色扮演", Market.text(home, R.id.tv_class));
		waitForRows(home, 1, Arrays.asList("剑影江湖"));
	}

	@Test
	public void j5SideMenuSwitchesGamesAndOpensItsScreens() {
		HomeActivity home = Market.home();
		SlidingDoorLayout menu = (SlidingDoorLayout) home.findViewById(R.id.sdl);
		// Closed, the menu's entries do nothing.
		click(home, R.id.btn_gift);
		assertNull(shadowOf(home).getNextStartedActivity());

		// moveLeft opens the menu. Picking a game kind closes it back to the middle, so the menu
		// is reopened before each pick.
		menu.moveLeft();
		click(home, R.id.rb_web_game);
		assertTrue(menu.isInMiddle());
		assertEquals("网络游戏", Market.text(home, R.id.tv_class));
		waitForRows(home, 1, Arrays.asList("天域战纪", "天域战纪 修改版", "列国争霸"));
		menu.moveLeft();
		click(home, R.id.rb_all_game);
		assertEquals("单机游戏", Market.text(home, R.id.tv_class));
		waitForRows(home, 1, Arrays.asList("剑影江湖", "方块消消乐", "魔域 BT版"));

		menu.moveLeft();
		// Entries and screens pair by index. Each click must start exactly that activity.
		int[] entries = {R.id.btn_special, R.id.btn_app_manager, R.id.btn_login, R.id.btn_fav, R.id.btn_dianbo,
				R.id.btn_setting, R.id.btn_localinstall, R.id.btn_gift};
		Class<?>[] screens = {SubjectActivity.class, AppManagerActivity.class, LoginActivity.class, FavActivity.class,
				WebActivity.class, SettingActivity.class, FileExplorer.class, GiftActivity.class};
		for (int i = 0; i < entries.length; i++) {
			click(home, entries[i]);
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void j6StartupChecksFilterNewVersionAndBadges() throws Exception {
		// A user id is stored before Home starts, so the startup checks run with it.
		AppPreferences.setUserId(RuntimeEnvironment.getApplication(), "10001");
		// Two installed packages feed the update check. The badge below expects exactly one update
		// among them.
		install("com.example.swordshadow", 10);
		install("com.example.blockpop", 301);
		HomeActivity home = Market.home();
		Market.waitFor("new version dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本3.0.0", shadowOf(dialog).getTitle().toString());
		// The positive button starts an activity whose data string is the new package's download
		// address.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("http://dl.market-files.example/market/market-3.0.0.apk",
				shadowOf(home).getNextStartedActivity().getDataString());
		Market.waitFor("update filter", () -> AppPreferences.getAppUpdateFilter(home).equals("com.tencent.mobileqq|com.tencent.mm"));
		// A reply with Code 1 is parsed and prepared by hand. Afterwards the filter stored earlier
		// must still be in place.
		ApplyFilterTask refused = new ApplyFilterTask(); // an answer with an error code keeps the stored filter
		refused.parseResponse(ApiResponse.class, "{\"Code\":1,\"Message\":\"服务器繁忙\"}");
		refused.prepare(home);
		assertEquals("com.tencent.mobileqq|com.tencent.mm", AppPreferences.getAppUpdateFilter(home));
		TextView updates = (TextView) home.findViewById(R.id.tv_update_count);
		TextView messages = (TextView) home.findViewById(R.id.tv_info_count);
		Market.waitFor("badges", () -> updates.getVisibility() == View.VISIBLE && messages.getVisibility() == View.VISIBLE);
		assertEquals("1", updates.getText().toString());
		assertEquals("2", messages.getText().toString());

		// Checked at most every 48 h: a second start leaves the check time as it was.
		long checked = AppPreferences.getLastCheckUpdate(home);
		// A 5 ms pause means a rewritten check time would differ from the stored one.
		Thread.sleep(5);
		// A second HomeActivity in the same process stands for the next start.
		Robolectric.buildActivity(HomeActivity.class).setup();
		assertEquals(checked, AppPreferences.getLastCheckUpdate(home));
	}

	@Test
	@Config(qualifiers = "+h240dp") // a shorter phone: three rows reach past its end
	public void j7SearchPostsTheKeywordPagesAndToasts() throws Exception {
		// Three results a page, so the fourth match needs page 2.
		Market.pageSize(server, 3);
		HomeActivity home = Market.home();
		click(home, R.id.btn_search);
		// SearchActivity is built from the very intent Home started, extras included.
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		TextView keyword = (TextView) search.findViewById(R.id.et_search);
		// Searching with an empty keyword only toasts.
		click(search, R.id.btn_search);
		assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast().toString());

		// "r" is in the names of four apps: three on page 1, the fourth on page 2, asked for with the same keyword.
		keyword.setText("r");
		click(search, R.id.btn_search);
		ListView list = (ListView) search.findViewById(R.id.lv);
		List<String> found = Arrays.asList("天域战纪", "剑影江湖", "天域战纪 修改版", "方块消消乐");
		Market.waitFor("both pages", () -> titles(list).equals(found));
		keyword.setText("no such game");
		click(search, R.id.btn_search);
		Market.waitFor("no hit", () -> "没有找到相关游戏".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// A search with no hits toasts and leaves the earlier results in the list.
		assertEquals(found, titles(list));
	}

	@Test
	public void backTwiceWithin2sLeavesHome() {
		HomeActivity home = Market.home();
		// No clock moves between the two presses, so the second falls well inside the 2 s window.
		home.onBackPressed();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast().toString());
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	/**
	 * Registers a minimal PackageInfo with the shadow package manager. Only the name, versionCode
	 * and sourceDir are filled in.
	 */
	private static void install(String pkg, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Five more single games on the server, 雪原猎人 a second Chinese one. */
	@SuppressWarnings("unchecked")
	private void moreSingleGames() throws JSONException {
		// The server's private "api" field and its "apps" list are read by reflection. Entries
		// added to that list are served like the built-in ones.
		Object api = Market.field(server, MarketServer.class, "api", false);
		List<JSONObject> apps = (List<JSONObject>) Market.field(api, api.getClass(), "apps", false);
		String[] titles = {"雪原猎人", "星际矿工", "像素赛车", "深海探险", "农场物语"};
		int[] downloads = {1000, 700, 500, 400, 100}, loves = {60, 30, 44, 20, 12};
		String[] dates = {"2024-06-03", "2024-05-25", "2024-05-10", "2024-04-20", "2024-03-15"};
		for (int i = 0; i < titles.length; i++) {
			// Each entry is a copy of apps.get(5), cloned through its JSON text so the entries
			// share nothing. Only i == 0 is given the Chinese language, which makes 雪原猎人 the one
			// the Chinese filter finds.
			apps.add(new JSONObject(apps.get(5).toString()).put("AppId", 104 + i).put("ViewId", 104 + i).put("Title", titles[i])
					.put("Language", i == 0 ? "中文" : "英文").put("PackageName", "com.example.game" + i).put("DownSum", downloads[i])
					.put("Love", loves[i]).put("PostDate", dates[i] + " 08:00"));
		}
	}

	private static ListView list(HomeActivity home, int page) {
		// Page views come from the adapter's "pages" list, and the index is the pager page.
		View root = (View) ((List<?>) Market.field(((ViewPager) home.findViewById(R.id.vp)).getAdapter(), ViewPagerAdapter.class, "pages", false)).get(page);
		return ((PullToRefreshListView) root.findViewById(R.id.p2rlv)).getRefreshableView();
	}

	private static ListAdapter rows(ListView list) {
		// Header and footer views wrap the data adapter. Unwrapping it makes counts and titles
		// cover data rows only.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The titles the list's rows show, rendered by its own adapter. */
	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < rows(list).getCount(); i++) {
			// A null convertView renders each row fresh through the adapter, so the text reflects
			// the current data.
			titles.add(((TextView) rows(list).getView(i, null, list).findViewById(R.id.tv_title)).getText().toString());
		}
		return titles;
	}

	private static void waitForRows(HomeActivity home, int page, List<String> expected) {
		ListView list = list(home, page);
		// Market.waitFor is given a label naming the page and expected titles, and re-checks the
		// condition while rows arrive.
		Market.waitFor("page " + page + " rows " + expected, () -> titles(list).equals(expected));
	}

	private static ViewPager banners(HomeActivity home) {
		return (ViewPager) home.findViewById(R.id.vp2);
	}

	private static View banner(HomeActivity home, String title) {
		// Only banners currently attached as pager children can be found. Any other title throws
		// AssertionError.
		ViewGroup pager = banners(home);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (((TextView) pager.getChildAt(i).findViewById(R.id.tv_title)).getText().toString().equals(title)) {
				return pager.getChildAt(i).findViewById(R.id.div_image);
			}
		}
		throw new AssertionError("no banner " + title);
	}

	/** A finger pulling the list down past the header, then letting go. */
	private static void pull(View view) {
		// Local coordinates: from y 100 down to y 700 at x 50.
		drag(view, 50, 100, 50, 700);
	}

	/** A finger down at (x0, y0), moved a twelfth of the way, then all of it, and let go there. */
	private static void drag(View view, float x0, float y0, float x1, float y1) {
		// All four events share the down time t, and event times step by 10 ms.
		long t = SystemClock.uptimeMillis();
		// Fractions of the path for each event. For example, a drag from x 100 to x 400 gives 100,
		// 125, 400 and 400.
		float[] way = {0, 1 / 12f, 1, 1};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < way.length; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], x0 + (x1 - x0) * way[i], y0 + (y1 - y0) * way[i], 0));
		}
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static void idle(long ms) {
		// idleFor moves the paused looper's clock by ms and runs the tasks that fall due. With 0
		// it runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
