/*
 * Drives the gift and subject screens end to end under Robolectric against a MarketServer that
 * each test starts and then stops. Gift screens are built through behindCheck, which runs only
 * BaseActivity.onCreate and setContentView. The call helper then invokes each screen's private
 * set-up methods by name, so their own onCreate never runs. Home and subject screens are built
 * normally with setup(). Lists are read by rendering rows straight from the wrapped adapter
 * through row and rows, and dialogs are found by their text among those whose base context is the
 * screen. Before a screen acts, tests set the user id in preferences and register the game package
 * with install.
 */
package cn.raltelio.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.raltelio.market.data.database.SuggestDao;
import cn.raltelio.market.data.gift.AlbumInfo;
import cn.raltelio.market.data.gift.AppInfo;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.ui.activity.AppDetailActivity;
import cn.raltelio.market.ui.activity.GiftActivity;
import cn.raltelio.market.ui.activity.GiftDetailActivity;
import cn.raltelio.market.ui.activity.GiftMyActivity;
import cn.raltelio.market.ui.activity.HomeActivity;
import cn.raltelio.market.ui.activity.LoginActivity;
import cn.raltelio.market.ui.activity.SubjectActivity;
import cn.raltelio.market.ui.activity.SubjectDetailActivity;
import cn.raltelio.market.ui.adapter.ViewPagerAdapter;
import cn.raltelio.market.util.ui.activity.BaseActivity;
import cn.raltelio.market.util.ui.widget.PullToRefreshListView;
import cn.raltelio.market.util.ui.widget.SlidingDoorLayout;
import market.MarketServer;

/**
 * J31 gifts and J32 subjects against the stand-in server. The gift screens check the licence in onCreate, so they are
 * built here behind it: BaseActivity.onCreate, their layout and their own set-up steps, without the check.
 */
@RunWith(RobolectricTestRunner.class)
public class GiftAndSubjectJobsTest {
	/**
	 * JUnit makes a new instance for each test method, so every test gets its own server, and
	 * stopServer stops it afterwards.
	 */
	private final MarketServer server = Market.startServer();
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void giftListSearchCollectDetailAndMyGifts() throws Throwable {
		// A user id gets collect past the login check, and installing the game gets it past the
		// installed-game check.
		AppPreferences.setUserId(app, "10002");
		install("com.example.skyrealm");
		GiftActivity gifts = giftList();
		ListView list = ((PullToRefreshListView) gifts.findViewById(R.id.p2rlv)).getRefreshableView();
		// The page arrives only after the server answers, so the test waits until three titles
		// render before comparing them.
		Market.waitFor("the gift list", () -> rows(list, R.id.tv_title).size() == 3);
		assertEquals(Arrays.asList("剑影江湖新手礼包", "天域战纪豪华礼包", "天域战纪开服礼包"), rows(list, R.id.tv_title));

		EditText search = (EditText) gifts.findViewById(R.id.et_search);
		search.setText("豪华");
		// An ENTER key-down on the search box runs the search, and the wait below expects the list
		// to narrow to the one matching gift.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Market.waitFor("the search", () -> rows(list, R.id.tv_title).size() == 1);
		View row = row(list, 0);
		assertEquals("100%", ((TextView) row.findViewById(R.id.tv_progress)).getText().toString());
		row.findViewById(R.id.ll_detail).performClick();
		// The detail screen is built from the very intent the row's ll_detail click started, so
		// the extra it carries is what the list passed on.
		GiftDetailActivity detail = giftDetail(shadowOf(gifts).getNextStartedActivity());
		assertEquals("总共:2个礼包 剩余:2个", Market.text(detail, R.id.tv_SurplusGift));
		assertEquals("启动游戏", Market.text(detail, R.id.btn_downloadgame));
		// The game is installed, so the button reads the launch text, and tapping it must start an
		// intent aimed at the installed package. That intent resolves through the launcher filter
		// that install registers.
		detail.findViewById(R.id.rl_downloadgame).performClick();
		assertEquals("com.example.skyrealm", shadowOf(detail).getNextStartedActivity().getComponent().getPackageName());

		// Collecting from the list row first asks for confirmation, then shows a copy dialog whose
		// view is an EditText holding the new code.
		row.findViewById(R.id.btn_collect).performClick();
		press(dialog(gifts, "领取豪华礼包需消耗10积分，确定领取吗？"), AlertDialog.BUTTON_POSITIVE);
		AlertDialog copy = dialog(gifts, "复制兑换码");
		assertEquals("TYZJ-VIP-0001", ((EditText) shadowOf(copy).getView()).getText().toString());
		press(copy, AlertDialog.BUTTON_POSITIVE);
		assertEquals("TYZJ-VIP-0001", clipboard());

		gifts.findViewById(R.id.btn_mygiftcode).performClick();
		// GiftMyActivity is assembled the same way as the gift list: behindCheck, then initViews,
		// then loadPage(1).
		GiftMyActivity mine = behindCheck(GiftMyActivity.class, shadowOf(gifts).getNextStartedActivity(), R.layout.activity_gift_my);
		call(mine, "initViews");
		call(mine, "loadPage", 1);
		ListView myList = ((PullToRefreshListView) mine.findViewById(R.id.p2rlv)).getRefreshableView();
		Market.waitFor("my gifts", () -> rows(myList, R.id.tv_code).size() == 2);
		// Two codes for user 10002 are expected: one it already held and the one collected above,
		// in the order the server returns them.
		assertEquals(Arrays.asList("兑换码:TYZJ-S1-0001", "兑换码:TYZJ-VIP-0001"), rows(myList, R.id.tv_code));
		row(myList, 0).findViewById(R.id.btn_copy).performClick();
		assertEquals("TYZJ-S1-0001", clipboard());
	}

	/** Collect checks in order: stock, then the game installed (dialog to its detail), then a login. */
	@Test
	public void collectStopsAtSoldOutUninstalledGameAndGuest() throws Throwable {
		// No user id is set and nothing is installed until after the uninstalled-game case, so
		// each row stops at a different check.
		GiftActivity gifts = giftList();
		ListView list = ((PullToRefreshListView) gifts.findViewById(R.id.p2rlv)).getRefreshableView();
		Market.waitFor("the gift list", () -> rows(list, R.id.tv_title).size() == 3);

		// The third row is sold out: its button shows the sold-out label, and tapping it only
		// raises a toast.
		View soldOut = row(list, 2).findViewById(R.id.btn_collect);
		assertEquals("已领完", ((TextView) soldOut).getText().toString());
		soldOut.performClick();
		assertEquals("礼包已被领完！", ShadowToast.getTextOfLatestToast().toString());

		row(list, 0).findViewById(R.id.btn_collect).performClick();
		press(dialog(gifts, "您未安装该游戏，需要安装游戏后才能领取礼包。"), AlertDialog.BUTTON_POSITIVE);
		Intent game = shadowOf(gifts).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), game.getComponent().getClassName());
		// The dialog's positive button opens AppDetailActivity with the game's AppInfo (id 101)
		// under extra_app.
		assertEquals(101, ((AppInfo) game.getSerializableExtra("extra_app")).getAppId());

		// Installing now lets row 1 pass the install check, so only the missing login stops it and
		// sends the user to LoginActivity.
		install("com.example.skyrealm");
		row(list, 1).findViewById(R.id.btn_collect).performClick();
		assertEquals("登录后才能领取礼包。", ShadowToast.getTextOfLatestToast().toString());
		assertEquals(LoginActivity.class.getName(), shadowOf(gifts).getNextStartedActivity().getComponent().getClassName());
	}

	/** A double tap collects once; collecting the same gift again shows the held code instead of a new one. */
	@Test
	public void eachGiftCodeIsHandedOutOnce() throws Throwable {
		// User 10001 collects row 1, the gift whose code is TYZJ-VIP-0001.
		AppPreferences.setUserId(app, "10001");
		install("com.example.skyrealm");
		GiftActivity gifts = giftList();
		ListView list = ((PullToRefreshListView) gifts.findViewById(R.id.p2rlv)).getRefreshableView();
		Market.waitFor("the gift list", () -> rows(list, R.id.tv_title).size() == 3);
		row(list, 1).findViewById(R.id.ll_detail).performClick();
		GiftDetailActivity detail = giftDetail(shadowOf(gifts).getNextStartedActivity());

		View collect = detail.findViewById(R.id.btn_collect);
		// The second tap comes before the confirmation is answered. Only two dialogs in total
		// (confirmation and copy) shows it opened no second confirmation.
		collect.performClick();
		collect.performClick();
		press(dialog(detail, "领取豪华礼包需消耗10积分，确定领取吗？"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("TYZJ-VIP-0001", ((EditText) shadowOf(dialog(detail, "复制兑换码")).getView()).getText().toString());
		assertEquals(2, dialogs(detail).size());

		// A third tap on a gift already collected shows the held code, which makes the third
		// dialog.
		collect.performClick();
		dialog(detail, "您已领取过该礼包，兑换码：TYZJ-VIP-0001");
		assertEquals(3, dialogs(detail).size());
	}

	@Test
	public void subjectsFromTheSideMenuToAnAlbumWithItsApps() throws Throwable {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		((SlidingDoorLayout) home.findViewById(R.id.sdl)).moveLeft();
		home.findViewById(R.id.btn_special).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(SubjectActivity.class.getName(), next.getComponent().getClassName());
		Market.pageSize(server, 1); // an album a page: the first fits on the screen, the second follows on its own
		SubjectActivity subjects = Robolectric.buildActivity(SubjectActivity.class, next).setup().get();

		ViewPager pages = (ViewPager) subjects.findViewById(R.id.vp);
		// For each tab: the first album name (tv_name1) and the second (tv_name2) in the first
		// row. The hot tab orders them the other way round.
		String[][] expected = {{"本周精选", "国战网游合集"}, {"国战网游合集", "本周精选"}, {"本周精选", "国战网游合集"}};
		int[] tabs = {R.id.rb_new, R.id.rb_hot, R.id.rb_love};
		View albums = null;
		// Each row holds up to three albums in slots ll1 to ll3. With two albums the third slot
		// stays invisible. After the loop, albums is the first row of the last tab.
		for (int t = 0; t < 3; t++) {
			subjects.findViewById(tabs[t]).performClick();
			ListView list = ((PullToRefreshListView) page(pages, t).findViewById(R.id.p2rlv)).getRefreshableView();
			String last = expected[t][1];
			// The wait ends once exactly one row has its second slot filled, which means the
			// second page has also loaded.
			Market.waitFor("albums of tab " + t, () -> rows(list, R.id.tv_name2).equals(Arrays.asList(last)));
			albums = row(list, 0);
			assertEquals(expected[t][0], ((TextView) albums.findViewById(R.id.tv_name1)).getText().toString());
			assertEquals(expected[t][1], ((TextView) albums.findViewById(R.id.tv_name2)).getText().toString());
			assertEquals(View.INVISIBLE, albums.findViewById(R.id.ll3).getVisibility());
		}
		// Album 1's count reads subject_count formatted with "3", which matches the three apps its
		// detail screen lists.
		assertEquals(subjects.getString(R.string.subject_count, "3"), ((TextView) albums.findViewById(R.id.tv_count1)).getText().toString());

		albums.findViewById(R.id.ll1).performClick();
		SubjectDetailActivity detail = Robolectric.buildActivity(SubjectDetailActivity.class, shadowOf(subjects).getNextStartedActivity()).setup().get();
		ListView apps = (ListView) detail.findViewById(R.id.lv);
		// The detail list has no adapter until the album arrives, so that is checked before rows,
		// which unwraps it.
		Market.waitFor("the album", () -> apps.getAdapter() != null && rows(apps, R.id.tv_title).size() == 3);
		assertEquals(Arrays.asList("方块消消乐", "剑影江湖", "天域战纪"), rows(apps, R.id.tv_title));
		assertEquals("本周精选", Market.text(detail, R.id.tv_title));
		assertEquals("编辑精选的好玩游戏。", Market.text(detail, R.id.tv_content));
		assertEquals(detail.getString(R.string.subject_postdate) + "2024-06-02 12:00", Market.text(detail, R.id.tv_postdate));
		assertEquals(detail.getString(R.string.subject_author) + "小编", Market.text(detail, R.id.tv_author));
		// Only the prefix of the hit text is checked.
		assertTrue(Market.text(detail, R.id.tv_hot).startsWith(detail.getString(R.string.subject_hots) + "12"));

		assertEquals(detail.getString(R.string.subject_love) + "15", Market.text(detail, R.id.tv_love));
	}

	/** An album banner on Home opens the album; its hit is counted once, and a double tap loves it once. */
	@Test
	public void albumBannerHitAndLoveCountOnce() throws Throwable {
		HomeActivity home = Market.home();

		SubjectDetailActivity first = openAlbumBanner(home);
		Market.waitFor("the album's cover", () -> Market.picture(first.findViewById(R.id.lv), R.id.div_photo));
		TextView love = (TextView) first.findViewById(R.id.tv_love);
		love.performClick();
		love.performClick();
		// Love is tapped twice. The wait needs the love button disabled and SuggestDao to report
		// an entry for (1, 4).
		Market.waitFor("the love and the hit", () -> !love.isEnabled() && SuggestDao.hasSuggest(app, 1, 4));

		openAlbumBanner(home);
		SubjectDetailActivity third = openAlbumBanner(home);
		// After three opens and two love taps, hits read 121 and love reads 16. The button stays
		// disabled on a fresh screen, so the love survives reopening.
		assertEquals(third.getString(R.string.subject_hots) + "121", Market.text(third, R.id.tv_hot));
		assertEquals(third.getString(R.string.subject_love) + "16", Market.text(third, R.id.tv_love));
		assertFalse(third.findViewById(R.id.tv_love).isEnabled());
	}

	/** Clicks Home's banner of album 1 (Ad Type 2) as its pager shows it; the album screen it opens, loaded. */
	private static SubjectDetailActivity openAlbumBanner(HomeActivity home) throws Exception {
		// The first page of Home's pager holds a list. Row 0 of that list's own adapter holds the
		// banner pager vp2.
		ListView list = ((PullToRefreshListView) page((ViewPager) home.findViewById(R.id.vp), 0).findViewById(R.id.p2rlv)).getRefreshableView();
		ViewPager banners = (ViewPager) list.getAdapter().getView(0, null, list).findViewById(R.id.vp2);
		// Instantiating position 1 into a throwaway FrameLayout builds that banner's view without
		// scrolling the pager.
		View banner = (View) banners.getAdapter().instantiateItem(new FrameLayout(home), 1);
		banner.findViewById(R.id.div_image).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(SubjectDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, ((AlbumInfo) intent.getSerializableExtra("extra_subject")).getAlbumId());
		SubjectDetailActivity album = Robolectric.buildActivity(SubjectDetailActivity.class, intent).setup().get();
		Market.waitFor("the album", () -> ((ListView) album.findViewById(R.id.lv)).getAdapter() != null);
		return album;
	}

	/** GiftActivity as its onCreate builds it, less the licence check. */
	private static GiftActivity giftList() throws Throwable {
		// An empty intent is enough, since the list reads nothing from it.
		GiftActivity gifts = behindCheck(GiftActivity.class, new Intent(), R.layout.activity_gift);
		call(gifts, "initViews");
		call(gifts, "loadPage", 1);
		return gifts;
	}

	private static GiftDetailActivity giftDetail(Intent intent) throws Throwable {
		assertEquals(GiftDetailActivity.class.getName(), intent.getComponent().getClassName());
		GiftDetailActivity detail = behindCheck(GiftDetailActivity.class, intent, R.layout.activity_gift_detail);
		// The skipped onCreate steps would fill the private field gift, so it is set from the
		// extra_app extra before bindGift reads it.
		Field gift = GiftDetailActivity.class.getDeclaredField("gift");
		gift.setAccessible(true);
		gift.set(detail, intent.getSerializableExtra("extra_app"));
		call(detail, "bindGift");
		return detail;
	}

	/** The screen after BaseActivity.onCreate and setContentView, the part of its onCreate before its own steps. */
	private static <T extends BaseActivity> T behindCheck(Class<T> type, Intent intent, int layout) throws Throwable {
		// The activity is only constructed here, not created. findSpecial then calls
		// BaseActivity.onCreate non-virtually on it, skipping the subclass override.
		// privateLookupIn supplies the private access that findSpecial needs for that special
		// caller.
		T screen = Robolectric.buildActivity(type, intent).get();
		MethodHandles.privateLookupIn(type, MethodHandles.lookup())
				.findSpecial(BaseActivity.class, "onCreate", MethodType.methodType(void.class, Bundle.class), type).invoke(screen, (Bundle) null);
		// The layout is set after the base onCreate, the order a subclass onCreate follows.
		screen.setContentView(layout);
		return screen;
	}

	private static void call(Object target, String name, Object... args) throws Exception {
		// Only the class's own declared methods are searched, not inherited ones. The first match
		// by name and argument count is invoked, and parameter types are not compared. Exceptions
		// thrown by the target arrive wrapped in InvocationTargetException.
		for (Method m : target.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				m.invoke(target, args);
				return;
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The page view the pager's adapter holds at index. */
	private static View page(ViewPager pager, int index) {
		// The page views are read from ViewPagerAdapter's pages field rather than from the pager's
		// children.
		return (View) ((List<?>) Market.field(pager.getAdapter(), ViewPagerAdapter.class, "pages", false)).get(index);
	}

	private static View row(ListView list, int i) {
		// Unwrapping the HeaderViewListAdapter keeps header views from shifting index i. A null
		// convertView makes every call render a fresh row.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(i, null, list);
	}

	/** The text of view id in each row the list's own adapter renders. */
	private static List<String> rows(ListView list, int id) {
		// Counting on the wrapped adapter excludes headers and footers.
		ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
		}
		return texts;
	}

	/** Waits for a dialog of screen showing text as title or message; returns it. */
	private static AlertDialog dialog(Activity screen, String text) {
		// A one-slot array lets the lambda record its find. If several dialogs match, the last one
		// shown wins.
		AlertDialog[] found = new AlertDialog[1];
		Market.waitFor("a dialog showing " + text, () -> {
			for (Dialog d : dialogs(screen)) {
				// String.valueOf turns a null message or title into the text "null", so dialogs
				// without one are compared without throwing. Every shown dialog is cast to
				// AlertDialog.
				if (d.isShowing() && (text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))
						|| text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))) {
					found[0] = (AlertDialog) d;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The dialogs shown on screen so far (every live screen gets every result and may show its own). */
	private static List<Dialog> dialogs(Activity screen) {
		List<Dialog> shown = new ArrayList<Dialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// A dialog's context wraps the activity it was built with, so identity of the base
			// context tells which screen owns it. getShownDialogs also keeps dialogs already
			// dismissed, which is why the counts in the tests only grow.
			if (((ContextWrapper) d.getContext()).getBaseContext() == screen) {
				shown.add(d);
			}
		}
		return shown;
	}

	/** Taps a dialog button and lets its message run. */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling the main looper runs the tasks the click posted, so their effects land before the
		// next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String clipboard() {
		// This reads the first item of the primary clip and throws if nothing has been copied.
		return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	/** Installs pkg with a launcher activity. */
	private void install(String pkg) {
		// The package is registered with versionCode 1. Its pkg.Main activity gets a MAIN/LAUNCHER
		// filter, so a launch intent for pkg resolves to it.
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = 1;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		try {
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		} catch (Exception e) {
			// The checked exception is rethrown as an AssertionError, so the failure fails the
			// test.
			throw new AssertionError(e);
		}
	}
}
