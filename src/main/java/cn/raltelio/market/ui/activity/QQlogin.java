/*
 * Shows the QQ login web page from Urls.qqLoginUrl in a WebView with JavaScript enabled and
 * exposes a JavascriptInterface object named "Android" for the page to call. The page's login
 * callback starts a LoginRequest with the string it passes and then closes this screen. The bind
 * and register callbacks show a toast and close. Loading shown after loadUrl is hidden by the
 * WebViewClient when a page finishes, and back handling walks the WebView history before closing.
 */
package cn.raltelio.market.ui.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import cn.raltelio.market.R;
import cn.raltelio.market.config.Urls;
import cn.raltelio.market.data.gift.UserInfo;
import cn.raltelio.market.request.LoginRequest;
import cn.raltelio.market.response.LoginTask;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.http.request.RequestManager;
import cn.raltelio.market.util.ui.activity.BaseActivity;

/**
 * QQ登录
 */
public class QQlogin extends BaseActivity {
	private String url = Urls.qqLoginUrl;

	private WebView webView;
	CookieManager cookieManager = CookieManager.getInstance();

	/**
	 * Page script reaches these methods as Android.<name>(...); every one ends with finish(), so
	 * any callback closes the screen.
	 */
	public class JavascriptInterface {
		public void CallBackLogin(String qqStr) {
			// The page's string is sent as the single-argument LoginRequest, the same form
			// LoginActivity uses for an openid, and the activity finishes right after starting it.
			LoginRequest request = new LoginRequest(UserInfo.class, qqStr);
			LoginTask response = new LoginTask();
			RequestManager.startTask(activity, request, response);
			finish();
		}

		public void CallBackBindOk() {
			MessageUtil.showToast(activity, "绑定帐号成功，请重新登录。");
			finish();
		}

		public void CallBackRegisterOk() {
			MessageUtil.showToast(activity, "完善资料成功，请重新登录。");
			finish();
		}
	}

	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Fires for every finished page, including later navigations, so the indicator also
			// disappears after in-page redirects.
			hideLoading();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

	};

	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this.backClickListener);
		btn_back.setText("QQ登录");
		webView = (WebView) findViewById(R.id.wv);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// enable javascript
		webView.getSettings().setJavaScriptEnabled(true);
		// enable DOM storage
		webView.getSettings().setDomStorageEnabled(true);
		// enable AppCache
		webView.getSettings().setAppCacheEnabled(true);
		// set AppCache cache mode
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// allow file access
		webView.getSettings().setAllowFileAccess(true);
		// allow get javascript to open new window
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// support zoom
		webView.getSettings().setBuiltInZoomControls(true);

		// set WebViewClient
		webView.setWebViewClient(webViewClient);
		// Registered before loadUrl so the first loaded page can already see the "Android" object.
		webView.addJavascriptInterface(new JavascriptInterface(), "Android");

		webView.loadUrl(url);
		// loadUrl returns before the page loads, so the indicator shown here is cleared later by
		// onPageFinished.
		showLoading();
	}

	/**
	 * 返回按钮
	 */
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btn_back:
				close();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Single exit used by the back button, onBackPressed and onKeyDown.
	 */
	private void close() {
		finish();
	}

	@Override
	public void onBackPressed() {
		close();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed: it steps back through page history first and closes only when
		// there is none; returning true keeps the default back handling from also running.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();// 返回上一页面
			} else {
				close();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
