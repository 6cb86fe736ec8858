/*
 * Opens the page given by "extra_url" in a WebView and captures the file download it leads to for
 * the AppInfo passed as "extra_app". A download whose file name or size matches the app is stored
 * on the AppInfo and handed to AppManager.addAppFromRecord, and the screen closes. For one kind of
 * share page, onPageFinished injects script that sends the page markup back through the
 * JavascriptInterface bridge. The bridge pulls two ids from it and opens the disk client's own
 * download link instead. Link clicks keep web schemes inside the WebView and pass other schemes to
 * the system.
 */
package cn.raltelio.market.ui.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.raltelio.market.R;
import cn.raltelio.market.data.gift.AppInfo;
import cn.raltelio.market.helper.AppManager;
import cn.raltelio.market.util.dialog.DeviceUtils;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.text.StringUtils;
import cn.raltelio.market.util.ui.activity.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class DownloadTypeActivity extends BaseActivity {

    private String url;
    private AppInfo app;

    /**
     * Lets the one-time prompt or script injection in onPageFinished run after the first page load
     * only, not on later ones.
     */
    private boolean promptShown;

    //==============================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_type);

        readIntentExtras();
        initViews();
    }

    //==============================================================

    private void readIntentExtras() {
        url = getIntent().getStringExtra("extra_url");
        app = (AppInfo) getIntent().getSerializableExtra("extra_app");
    }

    //==============================================================

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebView webView = (WebView) findViewById(R.id.wv);
        // Below API 19, images are held back during loading and turned on in onPageFinished.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.getSettings().setLoadsImagesAutomatically(true);
        } else {
            webView.getSettings().setLoadsImagesAutomatically(false);
        }
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
        webView.setDownloadListener(downloadListener);
        // Below Android 4.2 a page can reach every method of a bridge object, not only the annotated one
        if (Build.VERSION.SDK_INT >= 17) {
            webView.addJavascriptInterface(new JavascriptInterface(), "loadSource");
        }
        webView.loadUrl(url);

        // The loading indicator stays up until onPageFinished hides it.
        showLoading();
    }

    //==============================================================

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Turns images back on once the page is done, for the older APIs that held them back.
            if (!view.getSettings().getLoadsImagesAutomatically()) {
                view.getSettings().setLoadsImagesAutomatically(true);
            }

            if (!promptShown) {
                // The check uses the URL this screen was opened with, not the page just finished.
                // When the disk client package is missing, a prompt toast is shown; otherwise
                // script hands the page markup to showSource.
                if (DownloadTypeActivity.this.url.contains("pan.baidu")) {
                    if (DeviceUtils.getAppVersionCode(DownloadTypeActivity.this, "com.baidu.netdisk") == -1) {
                        MessageUtil.showToastRes(DownloadTypeActivity.this, R.string.baidu_prompt);
                    } else {
                        view.loadUrl("javascript:window.loadSource.showSource('<head>'+" +
                                "document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                    }
                } else {
                    MessageUtil.showToastRes(DownloadTypeActivity.this, R.string.other_prompt);
                }
                promptShown = true;
            }

            super.onPageFinished(view, url);
            hideLoading();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Always returns true, so the WebView never navigates on its own. Web schemes are
            // loaded explicitly in this view, the client scheme opens the disk client when its
            // package is installed, and any other scheme goes to the system, with a missing
            // handler only logged.
            if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://")) {
                view.loadUrl(url);
            } else if (url.startsWith("baiduyun://")) {
                if (DeviceUtils.getAppVersionCode(DownloadTypeActivity.this, "com.baidu.netdisk") == -1) {
                    MessageUtil.showToast(DownloadTypeActivity.this, "您未安装百度云客户端，无法使用高速下载");
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }

            return true;
        }
    };

    //==============================================================

    public class JavascriptInterface {

        @android.webkit.JavascriptInterface
        public void showSource(String html) {
            // shareid and uk are cut from the markup as the text between each key marker and the
            // next "," sequence, so markup holding "shareid":123,"uk":456," yields 123 and 456.
            // The client link is opened and the screen closed only when both are non-empty.
            if (html.contains("shareid")) {
                String shareid = StringUtils.substringBetween(html, "\"shareid\":", ",\"");
                String uk = StringUtils.substringBetween(html, "\"uk\":", ",\"");
                if (!StringUtils.isEmpty(shareid) && !StringUtils.isEmpty(uk)) {
                    String url = "baiduyun://127.0.0.1/action.DOWNLOAD?shareid=" + shareid +
                            "&uk=" + uk + "&username=示例用户";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    //==============================================================

    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                    String mimetype, long contentLength) {
            // A null disposition becomes empty, so decoding and the contains check below cannot
            // fail on it; decoding lets a percent-encoded file name match getFileName().
            if (contentDisposition == null) {
                contentDisposition = "";
            }
            try {
                contentDisposition = URLDecoder.decode(contentDisposition, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            boolean checkSuccessful = false;
            // A download is accepted if the decoded disposition contains the app's file name, or
            // else if its length is strictly within 5% of getNetSize()*1024. With getNetSize()
            // 10,000, that is 10,240,000 bytes, and 9,728,001 to 10,751,999 are accepted. Any
            // other download is ignored and the page stays open.
            if (contentDisposition.contains(app.getFileName())) {
                checkSuccessful = true;
            } else if (contentLength > app.getNetSize() * 1024L * 0.95
                    && contentLength < app.getNetSize() * 1024L * 1.05) {
                checkSuccessful = true;
            }

            if (checkSuccessful) {
                // An app with a data size keeps the URL as its data file with an empty link; other
                // apps keep it as the link with empty data. DownloadActivity shows an unzip phase
                // only when the data file is non-empty.
                if (app.getDataSize() > 0) {
                    app.setFileData(url);
                    app.setFileLink("");
                } else {
                    app.setFileData("");
                    app.setFileLink(url);
                }

                // The filled-in AppInfo is handed to AppManager, and then the screen closes.
                AppManager.addAppFromRecord(activity, app);
                finish();
            }
        }
    };

}
