/*
 * Robolectric tests for the account and settings screens, each driving real activities against a
 * MarketServer started per test instance and stopped after it. Screens are opened the way the app
 * opens them: fromMenu opens Home's side menu and clicks an entry, and start checks that the
 * recorded Intent names the expected class before building that activity from it. Results are
 * handed back with receiveResult, since Robolectric does not deliver them. Replies arrive
 * asynchronously, so Market.waitFor polls for toasts, finishing and text instead of asserting at
 * once. RootShell replaces Shell so that one test can switch root on and off.
 */
package cn.raltelio.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.StorageVolumeBuilder;

import cn.raltelio.market.config.Urls;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.ui.activity.About;
import cn.raltelio.market.ui.activity.FeedbackActivity;
import cn.raltelio.market.ui.activity.HomeActivity;
import cn.raltelio.market.ui.activity.LoginActivity;
import cn.raltelio.market.ui.activity.QQlogin;
import cn.raltelio.market.ui.activity.RegisterActivity;
import cn.raltelio.market.ui.activity.SettingActivity;
import cn.raltelio.market.ui.activity.WebActivity;
import cn.raltelio.market.util.dialog.Shell;
import cn.raltelio.market.util.ui.widget.SlidingDoorLayout;
import market.MarketServer;

/** J23-J29: login, QQ login, register, web pages, settings, feedback and about, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountAndSettingsJobsTest {
	/**
	 * JUnit builds a new instance for each test method, so every test gets its own server.
	 */
	private final MarketServer server = Market.startServer();

	@After
	public void stopServer() {
		server.stop();
	}

	/** J23: empty fields toast, a wrong password toasts the server's message, a login is stored by Home; the user centre logs out. */
	@Test
	public void loginIsStoredByHomeAndTheUserCentreLogsOut() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		LoginActivity login = start(LoginActivity.class, fromMenu(home, R.id.btn_login));
		// With both fields empty, the username check is the one reported.
		click(login, R.id.btn_login);
		assertEquals(login.getString(R.string.login_username_empty), ShadowToast.getTextOfLatestToast().toString());
		((EditText) login.findViewById(R.id.et_username)).setText("player1");
		click(login, R.id.btn_login);
		assertEquals(login.getString(R.string.login_password_empty), ShadowToast.getTextOfLatestToast().toString());
		((EditText) login.findViewById(R.id.et_password)).setText("wrong");
		click(login, R.id.btn_login);
		// The refusal comes back asynchronously, so the toast is polled for; its text is the
		// server's message, not a string resource.
		Market.waitFor("the refusal", () -> "用户名或密码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// A refused login keeps the login screen open for another try.
		assertFalse(login.isFinishing());
		((EditText) login.findViewById(R.id.et_password)).setText("123456");
		click(login, R.id.btn_login);
		Market.waitFor("the login", login::isFinishing);
		// By the time the login screen has finished, Home has stored the user id and relabelled
		// the menu entry.
		assertEquals("10001", AppPreferences.getUserId(home));
		assertEquals(home.getString(R.string.home_user_center), Market.text(home, R.id.btn_login));
		// The unread message total arrives in a separate reply, so it is waited for.
		Market.waitFor("the message total", () -> "2".equals(Market.text(home, R.id.tv_info_count)));

		// After login, the same menu entry opens the user centre instead of the login screen.
		Intent centre = fromMenu(home, R.id.btn_login);
		WebActivity web = start(WebActivity.class, centre);
		assertEquals(View.VISIBLE, web.findViewById(R.id.btn_logout).getVisibility());
		click(web, R.id.btn_logout);
		// Robolectric records the result on the finishing activity but never passes it back, so
		// the test delivers it to Home with the same Intent that started the centre.
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		shadowOf(home).receiveResult(centre, Activity.RESULT_OK, null);
		assertEquals("", AppPreferences.getUserId(home));
		assertEquals(home.getString(R.string.home_login), Market.text(home, R.id.btn_login));
		assertEquals(View.INVISIBLE, home.findViewById(R.id.tv_info_count).getVisibility());
	}

	/** J24: the QQ button opens the QQ login page; the page's bridge toasts, and logs in with the openId. */
	@Test
	public void qqLoginPageLogsInThroughItsBridge() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		LoginActivity login = start(LoginActivity.class, fromMenu(home, R.id.btn_login));
		assertEquals(login.getString(R.string.login_qqlogin), Market.text(login, R.id.btn_qqlogin));
		click(login, R.id.btn_qqlogin);
		// The click starts QQlogin; its Intent is taken from the starts recorded on the login
		// screen.
		QQlogin qq = start(QQlogin.class, shadowOf(login).getNextStartedActivity());
		ShadowWebView page = shadowOf((WebView) qq.findViewById(R.id.wv));
		assertEquals(Urls.qqLoginUrl, page.getLastLoadedUrl());
		// The object the activity registered under the name Android is fetched directly, so its
		// callbacks can be called as the page would call them.
		QQlogin.JavascriptInterface bridge = (QQlogin.JavascriptInterface) page.getJavascriptInterface("Android");
		bridge.CallBackBindOk();
		assertEquals("绑定帐号成功，请重新登录。", ShadowToast.getTextOfLatestToast().toString());
		bridge.CallBackRegisterOk();
		assertEquals("完善资料成功，请重新登录。", ShadowToast.getTextOfLatestToast().toString());
		// The login callback finishes QQlogin at once, while the account lookup completes later;
		// that is why Home's user id is polled for, and why the login screen closes only
		// afterwards.
		bridge.CallBackLogin("QQ0PENID10001");
		assertTrue(qq.isFinishing());
		Market.waitFor("the QQ login", () -> "10001".equals(AppPreferences.getUserId(home)));
		assertTrue(login.isFinishing());
		assertEquals(home.getString(R.string.home_user_center), Market.text(home, R.id.btn_login));
	}

	/** J25: the register screen from the login screen opens the SMS composer, or toasts when there is none. */
	@Test
	public void registerOpensTheSmsComposer() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.btn_reg);
		RegisterActivity reg = start(RegisterActivity.class, shadowOf(login).getNextStartedActivity());
		assertEquals(reg.getString(R.string.register_title), Market.text(reg, R.id.btn_back));
		click(reg, R.id.btn_send_sms);
		Intent sms = shadowOf(reg).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto", sms.getData().getScheme());
		// From here on Robolectric throws ActivityNotFoundException for any start that no activity
		// resolves, which models a device with no SMS app.
		shadowOf(reg.getApplication()).checkActivities(true);
		click(reg, R.id.btn_send_sms);
		assertEquals(reg.getString(R.string.register_error), ShadowToast.getTextOfLatestToast().toString());
	}

	/** J26: the shop page from the menu: title, page, links in and out, back through history; help from settings and its bridge. */
	@Test
	public void webPagesFollowLinksGoBackAndAnswerTheBridge() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		WebActivity shop = start(WebActivity.class, fromMenu(home, R.id.btn_dianbo));
		assertEquals(home.getString(R.string.home_planting), Market.text(shop, R.id.btn_back));
		WebView wv = (WebView) shop.findViewById(R.id.wv);
		ShadowWebView page = shadowOf(wv);
		// The UserId parameter is empty because nobody logs in during this test.
		String shopUrl = "http://m.shop.example/order/?from=app&UserId=";
		assertEquals(shopUrl, page.getLastLoadedUrl());
		assertEquals(View.GONE, shop.findViewById(R.id.btn_logout).getVisibility());
		String inside = "http://m.shop.example/order/item/1";
		// A link on the shop's own site loads in the same WebView and is reported as handled.
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(wv, inside));
		assertEquals(inside, page.getLastLoadedUrl());
		// A tel: link goes to another app through an Intent that carries it as data.
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(wv, "tel:10086"));
		assertEquals("tel:10086", shadowOf(shop).getNextStartedActivity().getData().toString());
		shadowOf(shop.getApplication()).checkActivities(true); // a link that no app opens leaves the page as it is
		// With no app for the weixin scheme the start fails, yet the link is still reported as
		// handled and the page stays where it was.
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(wv, "weixin://dl/business"));
		assertEquals(inside, page.getLastLoadedUrl());
		// Turned off again so that later starts in this test are recorded, not refused.
		shadowOf(shop.getApplication()).checkActivities(false);
		// Two history entries make canGoBack true, so the first back key goes back in the page, is
		// consumed, and leaves the activity open.
		page.pushEntryToHistory(shopUrl);
		page.pushEntryToHistory(inside);
		assertTrue(shop.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, page.getGoBackInvocations());
		assertFalse(shop.isFinishing());
		// The second back key, with no earlier page left, finishes the screen.
		shop.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shop.isFinishing());

		// Settings is opened from the same Home, whose side menu is opened again.
		SettingActivity setting = start(SettingActivity.class, fromMenu(home, R.id.btn_setting));
		click(setting, R.id.btn_help);
		WebActivity help = start(WebActivity.class, shadowOf(setting).getNextStartedActivity());
		assertEquals(setting.getString(R.string.setting_help), Market.text(help, R.id.btn_back));
		ShadowWebView helpPage = shadowOf((WebView) help.findViewById(R.id.wv));
		assertEquals(Urls.helpUrl, helpPage.getLastLoadedUrl());
		((WebActivity.JavascriptInterface) helpPage.getJavascriptInterface("Android")).CloseCurrentActivityAndShowToast("已提交");
		assertEquals("已提交", ShadowToast.getTextOfLatestToast().toString());
		assertTrue(help.isFinishing());
	}

	/** J27: settings opened from the side menu: each box stores its own setting and shows it again; path, cache, update, screens. */
	@Test
	public void settingsStoreEachOptionAndOpenTheirScreens() throws Exception {
		// Primary storage is marked mounted, then a second, non-primary mounted volume named card2
		// is registered, so getExternalVolumePaths yields two entries with card2 at index 1.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File card = new File(Environment.getExternalStorageDirectory().getParentFile(), "card2");
		StorageManager storage = (StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE);
		shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("card2", card, "card2", Process.myUserHandle(),
				Environment.MEDIA_MOUNTED).setIsPrimary(false).build());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		SettingActivity setting = start(SettingActivity.class, fromMenu(home, R.id.btn_setting));
		// boxes and stored are paired by index: the getter at i must read the preference that the
		// box at i writes, so both lists must keep the same order.
		int[] boxes = { R.id.cb_display_image, R.id.cb_download_retry, R.id.cb_download_multasks, R.id.cb_auto_install,
				R.id.cb_delete_apk, R.id.cb_notify_app_update, R.id.cb_new_game, R.id.cb_anti_kill, R.id.cb_boot };
		List<Predicate<Context>> stored = Arrays.asList(AppPreferences::isNoDisplayImage, AppPreferences::isDownloadRetry,
				AppPreferences::isDownloadMultTasks, AppPreferences::isAutoInstall, AppPreferences::isDelApk,
				AppPreferences::isAppUpdate, AppPreferences::isNewGame, AppPreferences::isAntiKill, AppPreferences::isBoot);
		boolean[] expected = new boolean[boxes.length];
		// Starting values are read from the stored preferences rather than assumed, and each box
		// must show its own value.
		for (int i = 0; i < boxes.length; i++) {
			expected[i] = stored.get(i).test(setting);
			assertEquals(expected[i], ((CheckBox) setting.findViewById(boxes[i])).isChecked());
		}
		// After each click every setting is checked again, so a box that writes the wrong
		// preference, or more than one, fails here; the message names the box and the setting.
		for (int i = 0; i < boxes.length; i++) {
			click(setting, boxes[i]);
			expected[i] = !expected[i];
			for (int j = 0; j < boxes.length; j++) {
				assertEquals("setting " + j + " after clicking box " + i, expected[j], stored.get(j).test(setting));
			}
		}
		// A second SettingActivity, built only from the stored preferences, must show the same
		// checks.
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		for (int i = 0; i < boxes.length; i++) {
			assertEquals(expected[i], ((CheckBox) again.findViewById(boxes[i])).isChecked());
		}

		// The path dialog lists the two volumes; picking item 1 stores index 1 as the sds path,
		// and the label then shows the folder on the card.
		click(setting, R.id.rl_apps_path);
		AlertDialog paths = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, paths.getListView().getCount());
		shadowOf(paths).clickOnItem(1);
		assertEquals(1, AppPreferences.getSdsPath(setting));
		assertEquals(card.getPath() + "/7yaz/", Market.text(setting, R.id.tv_apps_path));

		// A file placed in the apps folder on the chosen card must be gone after clearing; the
		// success toast arrives asynchronously, so it is waited for first.
		File cached = new File(card, "7yaz/apps/1.apk");
		assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
		click(setting, R.id.btn_clear);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Market.waitFor("the cache cleared", () -> setting.getString(R.string.setting_clear_success).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertFalse(cached.exists());

		click(setting, R.id.btn_update);
		// Home is still alive and also receives the update reply, and the clear dialog was shown
		// earlier, so the latest dialog overall is not enough; dialogOf picks the one this
		// settings screen owns.
		Market.waitFor("the new version dialog", () -> dialogOf(setting) != null && dialogOf(setting).isShowing()); // not the clear's
		AlertDialog update = dialogOf(setting);
		assertEquals("发现新版本3.0.0", shadowOf(update).getTitle().toString());
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The main looper is run until idle so that anything the click posted has run before the
		// started Intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://dl.market-files.example/market/market-3.0.0.apk", shadowOf(setting).getNextStartedActivity().getDataString());

		click(setting, R.id.btn_feedback);
		assertEquals(FeedbackActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		click(setting, R.id.btn_about);
		assertEquals(About.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
	}

	/** J27: silent install is switched on only with root (else toast jingmo_prompt1), and off without asking. */
	@Test
	@Config(shadows = RootShell.class)
	public void silentInstallIsSwitchedOnOnlyWithRoot() {
		// With RootShell installed, Shell.isRootAvailable returns RootShell.root, which each step
		// sets before its click.
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		CheckBox box = (CheckBox) setting.findViewById(R.id.btn_jingmo_install);
		// Without root the switch-on is refused with a toast, and neither the box nor the
		// preference changes.
		RootShell.root = false;
		click(setting, R.id.btn_jingmo_install);
		assertEquals(setting.getString(R.string.jingmo_prompt1), ShadowToast.getTextOfLatestToast().toString());
		assertFalse(box.isChecked() || AppPreferences.isJingmoInstall(setting));
		RootShell.root = true;
		click(setting, R.id.btn_jingmo_install);
		assertTrue(box.isChecked() && AppPreferences.isJingmoInstall(setting));
		// Switching off succeeds even though root is false.
		RootShell.root = false;
		click(setting, R.id.btn_jingmo_install);
		assertFalse(box.isChecked() || AppPreferences.isJingmoInstall(setting));
	}

	/** J28: empty feedback toasts its hint; sent feedback closes the screen with feedback_success. */
	@Test
	public void feedbackIsSentAndTheScreenCloses() {
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		// Empty text is rejected on the spot, with the hint as the toast, and the screen stays
		// open.
		click(feedback, R.id.btn_send);
		assertEquals(feedback.getString(R.string.feedback_hint), ShadowToast.getTextOfLatestToast().toString());
		assertFalse(feedback.isFinishing());
		((EditText) feedback.findViewById(R.id.et_feedback)).setText("下载很快，希望多些礼包");
		click(feedback, R.id.btn_send);
		// Sending is asynchronous: the screen finishes once the reply is handled, and the success
		// toast is checked after that.
		Market.waitFor("the feedback sent", feedback::isFinishing);
		assertEquals(feedback.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast().toString());
	}

	/** J29: About shows the app's version name. */
	@Test
	public void aboutShowsTheAppVersion() throws Exception {
		About about = Robolectric.buildActivity(About.class).setup().get();
		assertEquals(about.getString(R.string.setting_about), Market.text(about, R.id.btn_back));
		// The expected text comes from the package manager, so the test follows whatever version
		// name the build sets.
		assertEquals(about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName, Market.text(about, R.id.VersionName));
	}

	/** Stands in for the host's su: whether root is granted is set by the test. */
	@Implements(Shell.class)
	public static class RootShell {
		/**
		 * Static because the shadowed method is static; every use in these tests sets it before
		 * the click that reads it.
		 */
		static boolean root;

		@Implementation
		protected static boolean isRootAvailable() {
			return root;
		}
	}

	/** Opens the side menu (behind the licence check on ll_pre) and clicks one of its entries. */
	private static Intent fromMenu(HomeActivity home, int id) {
		((SlidingDoorLayout) home.findViewById(R.id.sdl)).moveLeft();
		// The started Intent is consumed here, so the next getNextStartedActivity call sees only
		// later starts.
		click(home, id);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// Fails when the Intent targets another class; building from the Intent passes its extras
		// to the new activity.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void click(Activity activity, int id) {
		// performClick runs the click listener synchronously on the test thread.
		activity.findViewById(id).performClick();
	}

	/** The newest dialog the activity itself showed (every live screen gets every reply). */
	private static AlertDialog dialogOf(Activity owner) {
		AlertDialog found = null;
		// Walks every shown dialog in order and keeps the last whose base context is the owner;
		// returns null if the owner showed none.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// An AlertDialog wraps its activity in a themed ContextWrapper, so the wrapper's base
			// context is what gets compared.
			if (d instanceof AlertDialog && ((ContextWrapper) d.getContext()).getBaseContext() == owner) {
				found = (AlertDialog) d;
			}
		}
		return found;
	}
}
