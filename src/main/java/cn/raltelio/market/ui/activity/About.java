/*
 * Static about screen: it inflates activity_about, makes the back control a titled button that
 * closes the activity, and fills the version label from SystemInfo.getAppVersionName.
 */
package cn.raltelio.market.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.util.dialog.SystemInfo;
import cn.raltelio.market.util.ui.activity.BaseActivity;

/**
 * 关于
 */
public class About extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();
    }

    //==============================================================

    private void initViews() {
        // The back control doubles as the screen title, so its text is set to the about string.
        TextView btnBack = (TextView) findViewById(R.id.btn_back);
        btnBack.setText(R.string.setting_about);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.VersionName)).setText(SystemInfo.getAppVersionName(this));
    }

}
