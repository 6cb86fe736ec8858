/*
 * Shows a check screen for one app, passed in the intent as a serialized AppInfo under
 * "extra_app". The screen has a list backed by DownloadCheckAdapter over that app, close controls,
 * and a button that opens the app's mobile web page in a browser. onCreate must read the extra
 * before initViews, because the adapter is built from it.
 */
package cn.raltelio.market.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.raltelio.market.R;
import cn.raltelio.market.data.gift.AppInfo;
import cn.raltelio.market.ui.adapter.DownloadCheckAdapter;
import cn.raltelio.market.util.ui.activity.BaseActivity;

public class DTCheckActivity extends BaseActivity {

    /**
     * Set once in onCreate from the intent and null if the extra is absent; both the adapter and
     * the web-page button read it.
     */
    private AppInfo app;

    //==============================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dt_check);

        app = (AppInfo) getIntent().getSerializableExtra("extra_app");
        initViews();
    }

    //==============================================================

    private void initViews() {
        findViewById(R.id.iv_close).setOnClickListener(clickListener);
        findViewById(R.id.rl).setOnClickListener(clickListener);
        // ll gets the shared listener but has no case in the switch, so a tap on it does nothing.
        findViewById(R.id.ll).setOnClickListener(clickListener);
        findViewById(R.id.wapdown).setOnClickListener(clickListener);
        final ListView listView = (ListView) findViewById(R.id.lv);
        listView.setAdapter(new DownloadCheckAdapter(this, app));
    }

    //==============================================================

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.wapdown:
                    // The page address is a fixed prefix plus the app id, ending in a slash; the
                    // VIEW action with the BROWSABLE category lets any installed browser take it.
                    Uri uri = Uri.parse("http://m.market.example/Android/View/" + app.getAppId() + "/");
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.addCategory("android.intent.category.BROWSABLE");
                    intent.setData(uri);
                    startActivity(intent);
                    break;

                // The close icon and rl both just finish the screen.
                case R.id.iv_close:
                    finish();
                    break;

                case R.id.rl:
                    finish();
                    break;
            }
        }
    };
}
