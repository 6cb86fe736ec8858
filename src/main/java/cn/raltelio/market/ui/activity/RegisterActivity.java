/*
 * Registration screen whose two buttons share one listener that switches on the view id. Back
 * closes the activity. The send button starts ACTION_SENDTO on a bare smsto: URI, so the composer
 * opens with no recipient or text. If no app takes the intent, a toast shows the error and the
 * activity does not crash.
 */
package cn.raltelio.market.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.ui.activity.BaseActivity;

/**
 * 注册: registration is done by sending an SMS, so this screen only opens the SMS composer.
 */
public class RegisterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initViews();
    }

    //==============================================================

    private void initViews() {
        ((TextView) findViewById(R.id.btn_back)).setText(R.string.register_title);
        // The listener field is set at construction, before onCreate runs, so it is non-null here.
        findViewById(R.id.btn_back).setOnClickListener(clickListener);
        findViewById(R.id.btn_send_sms).setOnClickListener(clickListener);
    }

    //==============================================================

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    finish();
                    break;

                case R.id.btn_send_sms:
                    try {
                        // startActivity throws ActivityNotFoundException when no installed
                        // activity can handle the intent, as on a device without messaging.
                        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")));
                    } catch (ActivityNotFoundException e) {
                        MessageUtil.showToastRes(activity, R.string.register_error);
                    }
                    break;
            }
        }
    };

}
