/*
 * Shows one comment, passed in the "extra_comment" intent extra, together with its replies, and
 * lets a logged-in user add a reply. onCreate reads the comment before loadReplies, which needs
 * its id. The ReplyTask result is displayed with the comment itself prepended as the first row.
 * Adding goes through CommentActivity with request code 1; its returned comment id and content
 * become an AddReplyRequest whose result is appended to the adapter. A user without a stored user
 * id is sent to LoginActivity instead.
 */
package cn.raltelio.market.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import cn.raltelio.market.R;
import cn.raltelio.market.data.gift.CommentInfo;
import cn.raltelio.market.data.gift.CommentReply;
import cn.raltelio.market.data.gift.ReplyList;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.request.AddReplyRequest;
import cn.raltelio.market.request.ReplyRequest;
import cn.raltelio.market.response.AddReplyTask;
import cn.raltelio.market.response.ReplyTask;
import cn.raltelio.market.ui.adapter.ReplyAdapter;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.text.StringUtils;
import cn.raltelio.market.util.http.request.RequestManager;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.TaskThread;
import cn.raltelio.market.util.ui.activity.BaseActivity;

import java.util.List;

/**
 * 回复
 */
public class ReplyActivity extends BaseActivity {

	/**
	 * Set once in onCreate; it supplies the header row and the id for every reply request.
	 */
	private CommentInfo comment;
	private ReplyAdapter adapter;

	@Override
	protected void onDataReceived(RequestTask task) {
		if (task instanceof ReplyTask) {
			if (task.getError() == TaskThread.ErrorType.NONE) {
				ReplyList list = (ReplyList) task.getResponse();
				if (list.getCode() == 0) {
					// Copies the comment into a reply row so the original comment heads the list;
					// its star value fills the likes field.
					CommentReply reply = new CommentReply();
					reply.setIcon(comment.getIcon());
					reply.setNickname(comment.getNickname());
					reply.setContent(comment.getContent());
					reply.setPostDate(comment.getPostDate());
					reply.setLikes(comment.getStar());

					List<CommentReply> items = list.getReplies();
					// Inserts into the list from the response, so the server's replies keep their
					// order after it; an unmodifiable list would make add throw.
					items.add(0, reply);
					adapter.setItems(items);
				} else
					MessageUtil.showToast(activity, list.getMessage());
			} else {
				// On transport failure the refresh icon reappears so the user can retry through
				// loadReplies; the spinner animation is cleared in every case.
				findViewById(R.id.iv_refresh_new).setVisibility(View.VISIBLE);
				MessageUtil.showToast(activity, task.getErrorMessage());
			}
			findViewById(R.id.iv_loading).clearAnimation();
		} else if (task instanceof AddReplyTask) {
			if (task.getError() == TaskThread.ErrorType.NONE) {
				CommentReply reply = (CommentReply) task.getResponse();
				// Non-zero codes and transport errors add nothing and show no message; hideLoading
				// still runs.
				if (reply.getCode() == 0)
					adapter.addItem(reply);
			}
			hideLoading();
		}
	}

	private void initViews() {
		findViewById(R.id.btn_back).setOnClickListener(clickListener);
		findViewById(R.id.ll_docomment).setOnClickListener(clickListener);
		findViewById(R.id.iv_refresh_new).setOnClickListener(clickListener);

		ListView listView = (ListView) findViewById(R.id.lv);
		adapter = new ReplyAdapter(this);
		listView.setAdapter(adapter);
	}

	/**
	 * Starts the spinner and hides the refresh icon before the request; onDataReceived undoes
	 * both.
	 */
	private void loadReplies() {
		findViewById(R.id.iv_loading).startAnimation(
				AnimationUtils.loadAnimation(this, R.anim.loading_anim));
		findViewById(R.id.iv_refresh_new).setVisibility(View.INVISIBLE);

		ReplyRequest request = new ReplyRequest(ReplyList.class,
				comment.getId());
		ReplyTask response = new ReplyTask();
		RequestManager.startTask(activity, request, response);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for request code 1, started from the ll_docomment click, is
		// handled; a missing id extra defaults to 0.
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			long id = data.getLongExtra("extra_comment_id", 0L);
			String content = data.getStringExtra("extra_content");

			showLoading();
			AddReplyRequest request = new AddReplyRequest(CommentReply.class,
					id, AppPreferences.getUserId(activity), content);
			AddReplyTask response = new AddReplyTask(id);
			RequestManager.startTask(activity, request, response);
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.iv_refresh_new:
				loadReplies();
				break;

			case R.id.btn_back:
				finish();
				break;

			case R.id.ll_docomment:
				// An empty stored user id is treated as logged out, so the user gets a toast and
				// the login screen instead of the comment editor.
				if (StringUtils.isEmpty(AppPreferences.getUserId(activity))) {
					MessageUtil.showToastRes(activity, R.string.detail_login2);
					
					Intent intent2 = new Intent(activity,
							cn.raltelio.market.ui.activity.LoginActivity.class);
					startActivity(intent2);
				} else {
					Intent intent = new Intent(activity, CommentActivity.class);
					intent.putExtra("extra_comment_id", comment.getId());
					startActivityForResult(intent, 1);
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before initViews and loadReplies, since loadReplies dereferences comment.
		comment = (CommentInfo) getIntent().getSerializableExtra(
				"extra_comment");
		setContentView(R.layout.activity_reply);
		initViews();

		loadReplies();
	}

}
