/*
 * Robolectric tests for the app detail screen and what it leads to: screenshots, recommending,
 * favourites, sharing, comments and replies, gifts, other versions, the developer's apps and the
 * favourites list. Each test reaches detail through detail(), which builds Home once per test and
 * clicks the list row with the given title. open() moves between screens by consuming the Intent a
 * click recorded and building the named activity from it. Results travel back through
 * returnResult, installs through the shadow package manager, and extra server data through get();
 * replies are asynchronous, so Market.waitFor polls for each expected state.
 */
package cn.raltelio.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.raltelio.market.data.database.FavDao;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.ui.activity.AppDetailActivity;
import cn.raltelio.market.ui.activity.CPActivity;
import cn.raltelio.market.ui.activity.CommentActivity;
import cn.raltelio.market.ui.activity.FavActivity;
import cn.raltelio.market.ui.activity.HomeActivity;
import cn.raltelio.market.ui.activity.ImagesActivity;
import cn.raltelio.market.ui.activity.LoginActivity;
import cn.raltelio.market.ui.activity.ReplyActivity;
import cn.raltelio.market.util.ui.activity.BaseActivity;
import cn.raltelio.market.util.ui.widget.PullToRefreshListView;
import cn.raltelio.market.util.ui.widget.SlidingDoorLayout;
import market.MarketServer;

/** J8-J14: the app detail screen and what it opens, started from a row of Home's list; favourites from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class AppDetailJobsTest {
	/**
	 * A new server for each test instance, stopped in stopServer.
	 */
	private final MarketServer server = Market.startServer();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The oldest of app 101's comments, which also has the most likes: it leads the Good order,
	 * and it sits on page 2 of New once nine more comments are added.
	 */
	private static final String OLDEST = "很好玩，数据包下载很快。";
	/**
	 * Built lazily by the first detail() call in a test and reused by later calls in that test.
	 */
	private HomeActivity home;

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void detailFetchesTheAppViewAndOpensAScreenshot() {
		AppDetailActivity detail = detail("剑影江湖");
		ViewGroup thumbs = detail.findViewById(R.id.ll_thumb);
		// The thumbnails appear only after the AppView reply, two for this app.
		Market.waitFor("AppView's thumbnails", () -> thumbs.getChildCount() == 2);
		assertEquals("Sword Shadow", Market.text(detail, R.id.tv_title_e));
		assertEquals("类型：角色扮演", Market.text(detail, R.id.tv_type));
		assertEquals(detail.getString(R.string.detail_cp, "星海互娱"), Market.text(detail, R.id.tv_cp));
		assertEquals("已破解内购，无限元宝。", Market.text(detail, R.id.tv_explain));
		assertEquals(View.GONE, detail.findViewById(R.id.ll_OpenServer_info).getVisibility());
		ViewGroup tags = detail.findViewById(R.id.ll_style);
		assertEquals("破解 中文", ((TextView) tags.getChildAt(0)).getText() + " " + ((TextView) tags.getChildAt(1)).getText());
		assertEquals("评论(2)", Market.text(detail, R.id.rb_comment));
		assertEquals("礼包(1)", Market.text(detail, R.id.rb_other_version));
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.tv_download_count).getVisibility());

		// Clicking the second thumbnail passes all screenshot URLs joined by | and starts the
		// viewer at index 1, so both the indicator and the pager show the second picture.
		ImagesActivity images = open(detail, thumbs.getChildAt(1), ImagesActivity.class);
		assertEquals("http://img.market-files.example/shot/101_1.png|http://img.market-files.example/shot/101_2.png",
				images.getIntent().getStringExtra("extra_urls"));
		ViewGroup indicator = images.findViewById(R.id.rg);
		assertEquals(2, indicator.getChildCount());
		assertTrue(((RadioButton) indicator.getChildAt(1)).isChecked());
		ViewPager shots = (ViewPager) images.findViewById(R.id.vp);
		assertEquals(1, shots.getCurrentItem());
		// The image loads asynchronously into the pager's second page.
		Market.waitFor("the screenshot", () -> Market.picture(shots.getChildAt(1), R.id.div));
	}

	@Test
	public void recommendFavouriteAndShare() {
		AppDetailActivity detail = detail("方块消消乐");
		detail.findViewById(R.id.btn_suggest).performClick();
		// The button is disabled once the Love reply is back.
		Market.waitFor("Love", () -> !detail.findViewById(R.id.btn_suggest).isEnabled());
		assertEquals("53人推荐", Market.text(detail, R.id.tv_suggest));
		// A fresh detail screen for the same app starts with the button disabled, so the
		// recommendation is remembered across screens.
		assertFalse("remembered", detail("方块消消乐").findViewById(R.id.btn_suggest).isEnabled());

		View fav = detail.findViewById(R.id.ib_fav);
		fav.performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast().toString());
		// After adding, the button's drawable must come from ic_fav.
		assertEquals(R.drawable.ic_fav, shadowOf(((ImageButton) fav).getDrawable()).getCreatedFromResId());
		// 102 is this app's id, as the shared text below also shows.
		assertTrue(FavDao.hasFav(detail, 102));
		fav.performClick();
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast().toString());
		assertFalse(FavDao.hasFav(detail, 102));

		detail.findViewById(R.id.ib_share).performClick();
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share text travels inside the chooser as EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("推荐一款休闲益智游戏《方块消消乐Block Pop》，游戏ID：102", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	@Config(qualifiers = "+h470dp") // a shorter phone: a page of ten comments reaches well past its end, the next waits for a scroll
	public void commentSortsPageAndALikeFromGoodIsRememberedInNew() throws Exception {
		// Nine more comments are added for app 101 before the screen opens, bringing it to eleven;
		// a page of New holds ten, so the oldest lands on page 2.
		for (int i = 1; i <= 9; i++) {
			get("Post.aspx?Act=AddComment&AppId=101&Content=" + URLEncoder.encode("第" + i + "条", "UTF-8"));
		}
		AppDetailActivity detail = detail("剑影江湖");
		detail.findViewById(R.id.rb_comment).performClick();
		// The list's adapter also carries the sort header, so rows() unwraps it and counts
		// comments only.
		ListView list = ((PullToRefreshListView) detail.findViewById(R.id.p2rlv_new)).getRefreshableView();
		Market.waitFor("page 1 of New", () -> rows(list).getCount() == 10);
		assertEquals("评论(11)", Market.text(detail, R.id.rb_comment));

		// the oldest comment (page 2 of New) has the most likes: liked from Good while New holds only page 1
		header(list).findViewById(R.id.rb_good).performClick();
		// Good orders by likes, which puts OLDEST first while New has loaded only its first page.
		Market.waitFor("Good", () -> rows(list).getCount() == 10 && Market.text(row(list, 0), R.id.tv_content).equals(OLDEST));
		row(list, 0).findViewById(R.id.rl_zan).performClick();
		// The like button disables itself once the server accepts, and the count goes to 4.
		Market.waitFor("Good+1", () -> !row(list, 0).findViewById(R.id.rl_zan).isEnabled());
		assertEquals("4", Market.text(row(list, 0), R.id.tv_zan_count));

		header(list).findViewById(R.id.rb_new).performClick();
		// Switching back reloads page 1 of New, newest first.
		Market.waitFor("page 1 of New again", () -> rows(list).getCount() == 10 && Market.text(row(list, 0), R.id.tv_content).equals("第9条"));
		// Selecting row 7 scrolls near the end on the shorter screen, which asks for page 2;
		// exactly one more comment arrives.
		list.setSelection(7);
		Market.waitFor("page 2 of New", () -> rows(list).getCount() == 11);
		View oldest = row(list, 10);
		assertEquals(OLDEST, Market.text(oldest, R.id.tv_content));
		// The like made under Good also shows in New: the same count, and the button already
		// disabled.
		assertEquals("4", Market.text(oldest, R.id.tv_zan_count));
		assertFalse("liked once", oldest.findViewById(R.id.rl_zan).isEnabled());
	}

	@Test
	public void aCommentNeedsLoginAndTheAppThenRepliesGoToBothScreens() {
		AppDetailActivity detail = detail("剑影江湖");
		detail.findViewById(R.id.rb_comment).performClick();
		ListView list = ((PullToRefreshListView) detail.findViewById(R.id.p2rlv_new)).getRefreshableView();
		Market.waitFor("comments", () -> rows(list).getCount() == 2);
		View write = detail.findViewById(R.id.rl_docomment);
		write.performClick();
		// Without a user id, writing is refused and the login screen is started.
		assertEquals("登录后才能评论", ShadowToast.getTextOfLatestToast().toString());
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		AppPreferences.setUserId(detail, "10002");
		write.performClick();
		// Logged in but without the game installed, writing is refused again.
		assertEquals("安装游戏后才能评论", ShadowToast.getTextOfLatestToast().toString());
		// Registering the app's package with the shadow package manager satisfies the install
		// check.
		install("com.example.swordshadow", 12, "1.2.0");
		write.performClick();
		// The click above already started CommentActivity, so open() only picks it up.
		CommentActivity comment = open(detail, null, CommentActivity.class);
		((RatingBar) comment.findViewById(R.id.rb)).setRating(4);
		((EditText) comment.findViewById(R.id.et)).setText("好评");
		comment.findViewById(R.id.btn_comment).performClick();
		// The comment screen finishes with a result, which is handed to detail so that it reloads
		// with the new comment first.
		returnResult(detail, comment);
		Market.waitFor("the new comment on top", () -> Market.text(row(list, 0), R.id.tv_content).equals("好评"));
		assertEquals("评论(3)", Market.text(detail, R.id.rb_comment));

		// Row 2 is the older comment with replies: two replies are shown inline, and a third child
		// offers the rest.
		ViewGroup replies = row(list, 2).findViewById(R.id.ll_reply);
		assertEquals("还有1条回复，点击查看", ((TextView) replies.getChildAt(2)).getText().toString());
		ReplyActivity reply = open(detail, replies.getChildAt(2), ReplyActivity.class);
		ListView replyList = reply.findViewById(R.id.lv);
		// The reply screen lists the comment itself first, then its three replies.
		Market.waitFor("GetReply", () -> replyList.getAdapter().getCount() == 4);
		assertEquals(OLDEST, Market.text(replyList.getAdapter().getView(0, null, replyList), R.id.tv_content));
		assertEquals("解压到 Android/obb 即可。", Market.text(replyList.getAdapter().getView(3, null, replyList), R.id.tv_content));

		reply.findViewById(R.id.ll_docomment).performClick();
		CommentActivity answer = open(reply, null, CommentActivity.class);
		// When answering a reply, the rating bar is hidden.
		assertEquals(View.GONE, answer.findViewById(R.id.rb).getVisibility());
		((EditText) answer.findViewById(R.id.et)).setText("谢谢");
		answer.findViewById(R.id.btn_comment).performClick();
		returnResult(reply, answer);
		Market.waitFor("AddReply", () -> replyList.getAdapter().getCount() == 5);
		assertEquals("谢谢", Market.text(replyList.getAdapter().getView(4, null, replyList), R.id.tv_content));
		// The new reply also appears inline in the detail list, as the third child of row 2's
		// reply area.
		ViewGroup inline = row(list, 2).findViewById(R.id.ll_reply);
		assertEquals("谢谢", Market.text(inline.getChildAt(2), R.id.tv_content));

		// the row bound again, as the list recycles it: the reply pictures it drops no longer listen
		View recycled = row(list, 2);
		// The listener count is taken before rebinding; an equal count afterwards means rebinding
		// into the same view does not pile up listeners.
		int listening = listeners(detail).size();
		rows(list).getView(2, recycled, list);
		assertEquals(listening, listeners(detail).size());
	}

	@Test
	public void thirdTabCollectsAGiftAfterTheInstallAndLoginChecks() {
		AppDetailActivity detail = detail("剑影江湖");
		detail.findViewById(R.id.rb_other_version).performClick();
		PullToRefreshListView refresh = detail.findViewById(R.id.p2rlv);
		ListView list = refresh.getRefreshableView();
		// The third tab shows this app's single gift.
		Market.waitFor("the app's gifts", () -> rows(list).getCount() == 1);
		detail.findViewById(R.id.rb_detail).performClick();
		detail.findViewById(R.id.rb_other_version).performClick(); // the gifts are held: nothing more is asked for
		// Only the refresh indicator is waited for; the row count must still be 1, with no second
		// copy appended.
		Market.waitFor("the third tab again", () -> !refresh.isRefreshing());
		assertEquals(1, rows(list).getCount());
		assertEquals("剑影江湖新手礼包", Market.text(row(list, 0), R.id.tv_title));
		assertEquals("66%", Market.text(row(list, 0), R.id.tv_progress));
		View collect = row(list, 0).findViewById(R.id.btn_collect);
		collect.performClick();
		// First check: the game is not installed, which is answered with a dialog rather than a
		// toast.
		assertEquals("您未安装该游戏，需要安装游戏后才能领取礼包。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		install("com.example.swordshadow", 12, "1.2.0");
		collect.performClick();
		// Second check: installed but not logged in, which opens the login screen.
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		AppPreferences.setUserId(detail, "10002");
		collect.performClick();
		// The third try fetches a code from the server and shows it in an editable field of the
		// copy dialog.
		Market.waitFor("the copy dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "复制兑换码".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("JYJH-0002-B", ((EditText) shadowOf(dialog).getView()).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ClipboardManager clip = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copy is waited for rather than assumed to happen at once.
		Market.waitFor("the copy", clip::hasPrimaryClip);
		assertEquals("JYJH-0002-B", clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void thirdTabWithoutGiftsListsOtherVersionsAndSuggestionsThatReplaceTheDetail() {
		AppDetailActivity detail = detail("天域战纪 修改版");
		// This app has no gifts, so the third tab is labelled for other versions instead.
		assertEquals("其他版本(1)", Market.text(detail, R.id.rb_other_version));
		detail.findViewById(R.id.rb_other_version).performClick();
		ListView list = ((PullToRefreshListView) detail.findViewById(R.id.p2rlv)).getRefreshableView();
		Market.waitFor("OtherList", () -> rows(list).getCount() == 2);
		// Each row pairs a title with its section prompt: the other version first, then a
		// suggestion.
		assertEquals("天域战纪 其他版本", Market.text(row(list, 0), R.id.tv_title) + " " + Market.text(row(list, 0), R.id.tv_prompt));
		assertEquals("列国争霸 相关推荐", Market.text(row(list, 1), R.id.tv_title) + " " + Market.text(row(list, 1), R.id.tv_prompt));
		AppDetailActivity next = open(detail, row(list, 0).findViewById(R.id.rl_list), AppDetailActivity.class);
		// Opening another detail screen from this list closes the current one, so only one detail
		// screen stays.
		Market.waitFor("broadcast 10 to close the old detail", detail::isFinishing);
		assertEquals("天域战纪", Market.text(next, R.id.tv_title));
	}

	@Test
	public void developerNameOpensTheirAppsWithPullToRefresh() {
		AppDetailActivity detail = detail("剑影江湖");
		CPActivity cp = open(detail, detail.findViewById(R.id.tv_cp), CPActivity.class);
		// The developer's name becomes the screen's title.
		assertEquals("星海互娱", Market.text(cp, R.id.btn_back));
		PullToRefreshListView refresh = cp.findViewById(R.id.p2rlv);
		ListView list = refresh.getRefreshableView();
		Market.waitFor("the developer's apps", () -> rows(list).getCount() == 2 && !refresh.isRefreshing());
		assertEquals("天域战纪", Market.text(row(list, 0), R.id.tv_title));
		assertEquals("剑影江湖", Market.text(row(list, 1), R.id.tv_title));
		long t = SystemClock.uptimeMillis();
		// A downward drag from y 50 to 600 in 40-pixel steps (fourteen moves) pulls the list far
		// enough to start a refresh, as the assertion below checks.
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int y = 80; y <= 600; y += 40) {
			refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
		assertTrue("pulled", refresh.isRefreshing());
		Market.waitFor("refreshed", () -> !refresh.isRefreshing());
		// Refreshing replaces the rows rather than adding to them, so the count stays at 2.
		assertEquals(2, rows(list).getCount());
	}

	@Test
	public void favouritesFromTheSideMenuSelectAndDelete() {
		// Each favourite is added from its own detail screen; both detail() calls reuse the same
		// Home.
		detail("剑影江湖").findViewById(R.id.ib_fav).performClick();
		detail("方块消消乐").findViewById(R.id.ib_fav).performClick();
		((SlidingDoorLayout) home.findViewById(R.id.sdl)).moveLeft();
		// The side menu must be open before its fav entry is clicked.
		FavActivity fav = open(home, home.findViewById(R.id.btn_fav), FavActivity.class);
		ListView list = fav.findViewById(R.id.lv);
		assertEquals(2, rows(list).getCount());
		assertEquals("剑影江湖", Market.text(row(list, 0), R.id.tv_title));
		assertEquals("下载", Market.text(row(list, 0), R.id.btn_download));
		// getChildAt skips the headers to reach the first laid-out row, unlike row(), which builds
		// a detached view.
		ViewGroup shown = (ViewGroup) list.getChildAt(list.getHeaderViewsCount());
		assertTrue(shown.getHeight() >= fav.getResources().getDimensionPixelSize(R.dimen.size75));
		assertEquals(3, ((ViewGroup) shown.findViewById(R.id.ll_style)).getChildCount());
		// tv_size and ll_style must each have height and end inside the row, so neither is clipped
		// by the row's height.
		for (int id : new int[] {R.id.tv_size, R.id.ll_style}) {
			Rect box = new Rect();
			shown.findViewById(id).getDrawingRect(box);
			shown.offsetDescendantRectToMyCoords(shown.findViewById(id), box);
			assertTrue(box.height() > 0 && box.bottom <= shown.getHeight());
		}
		// Marking one row shows the delete bar with a count of 1; iv_check then selects all, and a
		// second press clears the selection and hides the bar.
		row(list, 1).findViewById(R.id.iv_delete).performClick();
		assertEquals(View.VISIBLE, fav.findViewById(R.id.rl_delete).getVisibility());
		assertEquals("删除(1)", Market.text(fav, R.id.tv_delete));
		fav.findViewById(R.id.iv_check).performClick();
		assertEquals("删除(2)", Market.text(fav, R.id.tv_delete));
		fav.findViewById(R.id.iv_check).performClick();
		assertEquals(View.INVISIBLE, fav.findViewById(R.id.rl_delete).getVisibility());
		// With only row 1 (app 102) marked, delete removes it and keeps 101.
		row(list, 1).findViewById(R.id.iv_delete).performClick();
		fav.findViewById(R.id.iv_delete).performClick();
		assertEquals(1, rows(list).getCount());
		assertTrue(FavDao.hasFav(fav, 101));
		assertFalse(FavDao.hasFav(fav, 102));
	}

	/** Home (started once per test from Splash), its list's row with that title clicked: the detail screen it opens. */
	private AppDetailActivity detail(String title) {
		if (home == null) {
			// Runs only before the first Home of a test is built, since home is set right after.
			AppPreferences.saveLastCheckUpdate(app);
			home = Market.home();
		}
		// The list sits on the first page of Home's pager; building rows waits until at least five
		// have loaded.
		ListView list = ((PullToRefreshListView) ((ViewGroup) home.findViewById(R.id.vp)).getChildAt(0).findViewById(R.id.p2rlv))
				.getRefreshableView();
		Market.waitFor("Home's list", () -> rows(list).getCount() >= 5);
		// Each row view is built fresh to read its title, and the click goes to that same view.
		for (int i = 0; i < rows(list).getCount(); i++) {
			View row = row(list, i);
			if (Market.text(row, R.id.tv_title).equals(title)) {
				return open(home, row.findViewById(R.id.rl_list), AppDetailActivity.class);
			}
		}
		// The error message names the title that no row carried.
		throw new AssertionError(title);
	}

	/** Clicks view (if any) and starts the activity from that asked for. */
	private static <T extends Activity> T open(Activity from, View view, Class<T> type) {
		if (view != null) {
			view.performClick();
		}
		// Peeked first so that a missing start fails with the type's name, then consumed so that
		// the next open sees only later starts.
		Intent next = shadowOf(from).peekNextStartedActivity();
		assertNotNull(type.getSimpleName(), next);
		assertEquals(type.getName(), next.getComponent().getClassName());
		shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Hands the finished screen's result back to the screen that started it for a result. */
	private static void returnResult(Activity caller, Activity done) {
		assertTrue(done.isFinishing());
		// receiveResult matches done's starting Intent against the starts for result recorded on
		// caller, so done must have been started from caller that way.
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	private void install(String pkg, int versionCode, String versionName) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		info.versionName = versionName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// The package then shows up in PackageManager lookups for the rest of the test.
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** A GET on the stand-in API (through the JVM's proxy), as another user of the market would send it. */
	private static void get(String pathAndQuery) throws Exception {
		try (InputStream in = new URL("http://data.market-api.example/" + pathAndQuery).openStream()) {
			// The body is read in full so that the request completes before the test goes on.
			in.readAllBytes();
		}
	}

	/** The views and screens the activity hands its messages to. */
	private static Set<?> listeners(Activity activity) {
		// Read by reflection from BaseActivity's listeners field.
		return (Set<?>) Market.field(activity, BaseActivity.class, "listeners", false);
	}

	private static ListAdapter rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// Unwraps the header and footer adapter, so index 0 is the first data row.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	private static View row(ListView list, int i) {
		// Builds a new, detached view for position i on every call, not the one on screen.
		return rows(list).getView(i, null, list);
	}

	private static View header(ListView list) {
		// Position 0 of the wrapping adapter is the first header, which holds the sort buttons in
		// the comment list.
		return list.getAdapter().getView(0, null, list);
	}
}
