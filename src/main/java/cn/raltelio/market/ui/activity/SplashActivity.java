/*
 * Start-up screen that chains two requests before moving on. onCreate starts a loading animation
 * and the ad request, and the ad reply, whatever its outcome, starts the first app list page. That
 * reply shows any error as a toast and then posts message 1, which handleMessage turns into
 * opening HomeActivity and closing this screen.
 */
package cn.raltelio.market.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.raltelio.market.R;
import cn.raltelio.market.data.gift.AppList;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.request.AdRequest;
import cn.raltelio.market.request.AppListRequest;
import cn.raltelio.market.response.AppListTask;
import cn.raltelio.market.response.AdTask;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.http.request.RequestManager;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.TaskThread;
import cn.raltelio.market.util.ui.activity.BaseActivity;

public class SplashActivity extends BaseActivity {

	private void requestAppList(int page) {
		// Only the user id and page vary here; the other arguments are fixed.
		AppListRequest request = new AppListRequest(AppList.class, AppPreferences.getUserId(this), page, -1L, -1L, -1L, "", "", "");
		RequestManager.startTask(this, request, new AppListTask(0));
	}

	private void startLoadingAnimation() {
		ImageView iv_loading = (ImageView) findViewById(R.id.iv_loading);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.loading_anim);
		iv_loading.startAnimation(anim);
	}

	private void requestAd() {
		RequestManager.startTask(this, new AdRequest(AppList.class), new AdTask());
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			Intent intent = new Intent(this, HomeActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onDataReceived(RequestTask task) {
		// Any reply to the ad request, error or not, moves on to the app list request for page 1.
		if (task instanceof AdTask) {
			requestAppList(1);
		} else if (task instanceof AppListTask && ((AppListTask) task).getMode() == 0) {
			// Only the mode-0 task made in requestAppList reaches here; a non-zero server code and
			// a request error are both shown as toasts, and the move on happens either way.
			if (task.getError() == TaskThread.ErrorType.NONE) {
				AppList data = (AppList) task.getResponse();
				if (data.getCode() != 0) {
					MessageUtil.showToast(this, data.getMessage());
				}
			} else {
				MessageUtil.showToast(this, task.getErrorMessage());
			}
			// Going through messageDispatcher instead of opening HomeActivity here lets onDestroy
			// cancel the step if this screen is already gone.
			messageDispatcher.sendEmptyMessage(1);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		startLoadingAnimation();
		requestAd();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending message 1 so that a destroyed splash does not open HomeActivity.
		messageDispatcher.removeMessages(1);
	}
}
