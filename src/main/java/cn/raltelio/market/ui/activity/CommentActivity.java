/*
 * Collects comment text and a star rating and hands them back through setResult. An
 * "extra_comment_id" of 0 shows the RatingBar and requires a rating. Any other id hides the bar
 * and skips that check. The result Intent carries extra_comment_id, extra_star and extra_content,
 * and the screen then finishes.
 */
package cn.raltelio.market.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import cn.raltelio.market.R;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.text.StringUtils;
import cn.raltelio.market.util.ui.activity.BaseActivity;

/**
 * <p/>
 * 文件描述：评论输入界面
 * <p/>
 */
public class CommentActivity extends BaseActivity {

    private long commentId;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bj:
                    finish();
                    break;
                case R.id.btn_comment:
                    EditText et = (EditText) findViewById(R.id.et);
                    String content = et.getText().toString().trim();
                    // Text is trimmed first, so whitespace alone is rejected. The prompt shown
                    // depends on whether commentId is 0.
                    if (StringUtils.isEmpty(content)) {
                        MessageUtil.showToastRes(activity, commentId == 0 ? R.string.detail_docomment_hint1 : R.string.detail_docomment_hint2);
                        return;
                    }
                    RatingBar rb = (RatingBar) findViewById(R.id.rb);
                    // The rating is required only when commentId is 0. The bar starts at 0 until
                    // the user touches it.
                    if (commentId == 0 && rb.getRating() == 0) {
                        MessageUtil.showToast(activity, "请为应用评星");
                        return;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("extra_comment_id", commentId);
                    // The cast truncates, so 3.5 stars becomes 3. For a non-zero id the hidden
                    // bar's value is still sent.
                    intent.putExtra("extra_star", (int) rb.getRating());
                    intent.putExtra("extra_content", content);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        commentId = getIntent().getLongExtra("extra_comment_id", 0);
        findViewById(R.id.bj).setOnClickListener(clickListener);
        findViewById(R.id.btn_comment).setOnClickListener(clickListener);
        EditText et = (EditText) findViewById(R.id.et);
        et.setHint(commentId == 0 ? R.string.detail_docomment_hint1 : R.string.detail_docomment_hint2);
        RatingBar rb = (RatingBar) findViewById(R.id.rb);
        rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Ratings below 1 are raised to 1. setRating fires this listener again with 1,
                // which passes.
                if (rating < 1) {
                    ratingBar.setRating(1);
                    return;
                }
            }
        });
        rb.setVisibility(commentId == 0 ? View.VISIBLE : View.GONE);
    }
}
