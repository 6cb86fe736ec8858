/*
 * Shows a page in a WebView, with the title and address taken from the intent; web links stay
 * inside the view and other schemes go to the system. Back first walks the WebView history and
 * then calls close(), which requests the message total when the address is the user home page
 * before finishing. On that home page a logout button finishes with RESULT_OK. Page scripts can
 * close the screen through the object registered as Android.
 */
package cn.raltelio.market.ui.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import cn.raltelio.market.R;
import cn.raltelio.market.request.MessageTotalRequest;
import cn.raltelio.market.response.MessageTotalTask;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.http.request.ApiResponse;
import cn.raltelio.market.util.http.request.RequestManager;
import cn.raltelio.market.util.text.StringUtils;
import cn.raltelio.market.util.ui.activity.BaseActivity;

public class WebActivity extends BaseActivity {

	private String url;
	private WebView webView;
	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Web and ftp links load in the same WebView; returning true marks the navigation as
			// handled here.
			if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://")) {

				view.loadUrl(url);
				return true;
			}
			else {

				// Any other scheme is offered to the system as ACTION_VIEW.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					// If no app handles the address, the exception is caught and the current page
					// stays.
					e.printStackTrace();
				}
				return true;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Hides the loader shown at the end of initViews once a page finishes.
			hideLoading();
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_logout:
				// The caller receives RESULT_OK only through this button; close() finishes without
				// setting a result.
				setResult(RESULT_OK);
				finish();
				break;
			case R.id.btn_back:
				close();
				break;
			}
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {

		/**
		 * 初始化控件与数据
		 */
		Button titleButton = (Button) findViewById(R.id.btn_back);
		titleButton.setOnClickListener(clickListener);
		titleButton.setText(getIntent().getStringExtra("extra_title"));

		/**
		 * 初始化WebView
		 */
		webView = (WebView) findViewById(R.id.wv);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setWebViewClient(webViewClient);
		// Page scripts reach the JavascriptInterface methods below under the name Android.
		webView.addJavascriptInterface(new JavascriptInterface() , "Android");
		url = getIntent().getStringExtra("extra_url");
		// The logout button appears only when the address exactly matches the home page for the
		// stored user id.
		if (url.equals("http://m.appmarket.example/User/Home/?Client=app&UserId=" + AppPreferences.getUserId(activity))) {
			View view = findViewById(R.id.btn_logout);
			view.setOnClickListener(clickListener);
			view.setVisibility(View.VISIBLE);
		}
		webView.loadUrl(url);
		showLoading();
	}

	private void close() {
		// Uses a prefix match, so the home page for any user id triggers the request, unlike the
		// exact match in initViews.
		if(url.contains("http://m.appmarket.example/User/Home/?Client=app&UserId=")){
			requestMessageTotal();
		}
		finish();
	}
	
	private void requestMessageTotal() {
		String userId = AppPreferences.getUserId(this);
		// Skipped when no user id is stored.
		if (!StringUtils.isEmpty(userId)) {
			MessageTotalRequest request = new MessageTotalRequest(ApiResponse.class, userId);
			MessageTotalTask task = new MessageTotalTask();
			RequestManager.startTask(activity, request, task);
		}
	}

	@Override
	public void onBackPressed() {
		// Routes back presses through close() so the message total request is not bypassed.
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

		// Consumes the back key: it goes back in WebView history while possible and only then
		// closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
			}
			else {
				close();
			}
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Each method finishes the activity directly, without close(), so no message total request is
	 * sent.
	 */
	public class JavascriptInterface{
		
		public void CloseCurrentActivityAndShowToast(String message){
			MessageUtil.showToast(WebActivity.this, message );
			finish();
		}
		public void CloseCurrentActivity(){
			finish();
		}
		public void RegisterSuccess(){
			MessageUtil.showToast(WebActivity.this, "注册成功！" );
			finish();
		}
	}
}
