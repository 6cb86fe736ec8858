/*
 * Base activity that, on creation, stores a layout inflater, builds a MessageHandler around itself
 * and registers a BroadcastReceiverHelper whose events come back to onMessage. onMessage routes
 * each event by its what code. Codes 1 and 2 fan out to the listeners added with addListener.
 * Codes 3, 7, 8, 10 and 11 call empty hooks that subclasses override. onDestroy releases the
 * receiver, onPause and onResume report to the Umeng analytics agent and keep the paused flag, and
 * showLoading and hideLoading keep at most one loading dialog referenced.
 */
package cn.raltelio.market.util.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.raltelio.market.R;
import cn.raltelio.market.util.broadcast.BroadcastReceiverHelper;
import cn.raltelio.market.util.broadcast.MessageListener;
import cn.raltelio.market.util.common.MessageCallback;
import cn.raltelio.market.util.common.MessageHandler;
import cn.raltelio.market.util.dialog.DeviceUtils;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.http.request.RequestTask;

import com.umeng.analytics.MobclickAgent;

import java.util.HashSet;
import java.util.Set;

public class BaseActivity extends Activity implements MessageCallback, MessageListener {
	/**
	 * A HashSet, so adding the same listener twice registers it once, and the order in which
	 * dispatchToListeners calls listeners is unspecified.
	 */
	private Set<MessageListener> listeners = new HashSet<MessageListener>();
	/**
	 * Set to this in onCreate and null before that, so checkNetwork needs onCreate to have run
	 * first.
	 */
	protected BaseActivity activity;
	private Dialog loadingDialog;
	protected LayoutInflater inflater;
	private BroadcastReceiverHelper eventReceiver;
	/**
	 * True from onPause until the next onResume, so subclasses can check it before touching the
	 * UI.
	 */
	protected boolean paused;
	// 消息入口
	protected MessageHandler<MessageCallback> messageDispatcher;

	/**
	 * Builds the helper only on the first call, so a repeated call does not register a second
	 * receiver; the helper gets the code list and this activity as its listener.
	 */
	private void registerEventReceiver() {
		if (eventReceiver == null) {
			eventReceiver = new BroadcastReceiverHelper(this, new int[] { 1, 2, 3, 5, 7, 8, 10, 11 });
			eventReceiver.setListener(this);
		}
	}

	private void unregisterEventReceiver() {
		// Does nothing when the receiver was never created.
		if (eventReceiver != null) {
			eventReceiver.unregister();
		}
	}

	/**
	 * The confirm button opens the system wireless settings screen, and the cancel button has no
	 * listener, so it only closes the dialog.
	 */
	private void showNetworkDialog() {

		MessageUtil.showDialogWithButtons(this, getString(R.string.network_not_open), getString(R.string.network_not_open_msg),
				"确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						startActivity(intent);
					}
				}, "取消", null);
	}

	@Override
	public void handleMessage(Message msg) {
	}

	@Override
	public void onMessage(Message msg) {
		// A what code with no case below is ignored.
		switch (msg.what) {
		case 1:
		case 2:
			dispatchToListeners(msg);
			break;

		case 3:
			// Code 3 expects msg.obj to be a RequestTask; an object of another type makes this
			// cast throw ClassCastException.
			onDataReceived((RequestTask) msg.obj);
			break;

		case 7:
			onPackageChanged();
			break;

		case 8:
			onInstalledAppsLoaded();
			break;

		case 10:
			onAppDetailOpening();
			break;

		case 11:
			onDownloadsOpening();
			break;
		}
	}

	public void addListener(MessageListener listener) {
		this.listeners.add(listener);
	}

	public void removeListener(MessageListener listener) {
		this.listeners.remove(listener);

	}

	/**
	 * Runs on the calling thread; a listener that adds or removes listeners during this loop makes
	 * the HashSet iterator throw ConcurrentModificationException.
	 */
	protected void dispatchToListeners(Message msg) {
		for (MessageListener listener : this.listeners) {
			listener.onMessage(msg);
		}
	}

	/**
	 * Shows the settings dialog only when DeviceUtils reports no network; otherwise does nothing.
	 */
	public void checkNetwork() {
		boolean available = DeviceUtils.isNetworkAvailable(activity);
		if (!available) {
			showNetworkDialog();// 判断是否有网络来选择性的弹出警告对话框
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = this;
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		messageDispatcher = new MessageHandler<MessageCallback>(this);
		registerEventReceiver();
	}

	@Override
	protected void onDestroy() {
		unregisterEventReceiver();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		paused = false;
	}

	// 收到 what 为 7 的消息时回调，必要时重写
	protected void onPackageChanged() {

	}

	// 收到 what 为 10 的消息时回调，必要时重写
	protected void onAppDetailOpening() {

	}

	// 收到 what 为 8 的消息时回调，必要时重写
	protected void onInstalledAppsLoaded() {

	}

	// 收到 what 为 3 的消息时回调，参数为消息携带的请求
	protected void onDataReceived(RequestTask task) {
	}

	// 收到 what 为 11 的消息时回调，必要时重写
	protected void onDownloadsOpening() {
	}

	/**
	 * Dismisses any earlier dialog first, so the field never loses track of one still showing,
	 * then inflates the loading layout, starts the spinner animation on its image and shows a new
	 * dialog in the loading style.
	 */
	protected void showLoading() {
		if (loadingDialog != null) {
			hideLoading();
		}
		View dialogView = inflater.inflate(R.layout.layout_loading_dialog, null);

		LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.dialog_view);

		ImageView image = (ImageView) dialogView.findViewById(R.id.img);

		image.startAnimation(AnimationUtils.loadAnimation(this, R.anim.loading_anim));

		loadingDialog = new Dialog(this, R.style.loading_dialog);

		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		loadingDialog.show();
	}

	protected void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		// Cleared even when the dialog was not showing, so the next showLoading always builds a
		// fresh dialog.
		loadingDialog = null;
	}
}
