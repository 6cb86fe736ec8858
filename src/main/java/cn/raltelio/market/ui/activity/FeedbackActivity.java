/*
 * Sends the user's feedback text to the server and reports the result. sendFeedback shows the
 * loading indicator and starts a GuestBookTask through RequestManager. The base class later calls
 * onDataReceived, which either shows success and closes or shows the server's or the transport's
 * error message. For that task the indicator is hidden in every case.
 */
package cn.raltelio.market.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.raltelio.market.R;
import cn.raltelio.market.request.GuestBookRequest;
import cn.raltelio.market.response.GuestBookTask;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.text.StringUtils;
import cn.raltelio.market.util.http.request.ApiResponse;
import cn.raltelio.market.util.http.request.RequestManager;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.TaskThread;
import cn.raltelio.market.util.ui.activity.BaseActivity;

public class FeedbackActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initViews();
    }

    //==============================================================

    private void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(clickListener);
        findViewById(R.id.btn_send).setOnClickListener(clickListener);
    }

    //==============================================================

    private void sendFeedback() {
        EditText etFeedback = (EditText) findViewById(R.id.et_feedback);
        // The text is trimmed, so input of only spaces counts as empty and shows the hint instead
        // of being sent.
        final String feedback = etFeedback.getText().toString().trim();

        if (StringUtils.isEmpty(feedback)) {
            MessageUtil.showToastRes(activity, R.string.feedback_hint);
        } else {
            showLoading();
            // The reply is read as a plain ApiResponse, whose code and message onDataReceived
            // checks.
            GuestBookRequest request = new GuestBookRequest(ApiResponse.class, feedback);
            GuestBookTask task = new GuestBookTask();
            RequestManager.startTask(activity, request, task);
        }
    }

    //==============================================================

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    finish();
                    break;

                case R.id.btn_send:
                    sendFeedback();
                    break;
            }
        }
    };

    //==============================================================

    @Override
    protected void onDataReceived(RequestTask task) {
        // Other task types are ignored here, and the indicator is left as it is.
        if (task instanceof GuestBookTask) {
            if (task.getError() == TaskThread.ErrorType.NONE) {
                ApiResponse response = task.getResponse();
                // Code 0 is success; any other code shows the server's message and keeps the
                // screen open, so the text can be sent again.
                if (response.getCode() == 0) {
                    MessageUtil.showToastRes(activity, R.string.feedback_success);
                    finish();
                } else {
                    MessageUtil.showToast(activity, response.getMessage());
                }
            } else {
                MessageUtil.showToast(activity, task.getErrorMessage());
            }
            hideLoading();
        }
    }

}
