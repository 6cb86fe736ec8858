/*
 * Settings screen that shows stored preferences and writes user changes back through
 * AppPreferences. initViews, run from onCreate once the layout is set, loads each check box from
 * its preference before attaching one shared change listener. It also wires every button to one
 * shared click listener, which toggles the jingmo install flag (allowed on only when root is
 * available), picks a storage volume, clears the download folder on a background thread, or opens
 * other screens. The update check goes out through RequestManager, and its reply reaches
 * onDataReceived, which compares version codes and either offers a link or shows an up-to-date
 * toast; updateUrl carries that link from the reply to the dialog's button.
 */
package cn.raltelio.market.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.config.Urls;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.request.CheckUpdateRequest;
import cn.raltelio.market.response.CheckUpdateTask;
import cn.raltelio.market.ui.widget.MyCheckBox;
import cn.raltelio.market.util.dialog.DeviceUtils;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.dialog.Shell;
import cn.raltelio.market.util.dialog.SystemInfo;
import cn.raltelio.market.util.download.task.DownloadDispatcher;
import cn.raltelio.market.util.common.FileUtils;
import cn.raltelio.market.util.http.request.ApiResponse;
import cn.raltelio.market.util.http.request.RequestManager;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.TaskThread;
import cn.raltelio.market.util.ui.activity.BaseActivity;

public class SettingActivity extends BaseActivity {

	/**
	 * Holds the link from the latest update reply; it stays empty until a newer version is
	 * reported, and the update dialog's button reads it later.
	 */
	private String updateUrl = "";
	/**
	 * Each box writes its new checked state to its matching preference.
	 */
	private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
			// Dispatches on the view id, so a box whose id is not listed here changes nothing.
			switch (compoundButton.getId()) {
				case R.id.cb_display_image:
					AppPreferences.setNoDisplayImage(activity, checked);
					break;
				case R.id.cb_download_retry:
					AppPreferences.setDownloadRetry(activity, checked);
					break;
				case R.id.cb_download_multasks:
					// Unlike the other boxes, this one also calls DownloadDispatcher.start, and
					// only after the new value has been saved.
					AppPreferences.setDownloadMultTasks(activity, checked);
					DownloadDispatcher.start(activity);
					break;
				case R.id.cb_auto_install:
					AppPreferences.setAutoInstall(activity, checked);
					break;
				case R.id.cb_delete_apk:
					AppPreferences.setDelApk(activity, checked);
					break;
				case R.id.cb_notify_app_update:
					AppPreferences.setAppUpdate(activity, checked);
					break;
				case R.id.cb_new_game:
					AppPreferences.setNewGame(activity, checked);
					break;
				case R.id.cb_anti_kill:
					AppPreferences.setAntiKill(activity, checked);
					break;
				case R.id.cb_boot:
					AppPreferences.setBoot(activity, checked);
					break;
			}
		}
	};

	/**
	 * Routes every button of the screen by view id; the check boxes use checkChangeListener
	 * instead.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.btn_back:
					finish();
					break;
				case R.id.btn_jingmo_install:
					// Turning the flag off is always allowed; turning it on needs root, and
					// without root a toast is shown and the flag stays false.
					if (AppPreferences.isJingmoInstall(activity)) {
						AppPreferences.setJingmoInstall(activity, false);
						// refreshJingmoBox re-reads the preference, so the box shows the stored
						// value rather than its own click state.
						refreshJingmoBox();
					} else {
						if (Shell.isRootAvailable()) {
							AppPreferences.setJingmoInstall(activity, true);
							refreshJingmoBox();
						} else {
							MessageUtil.showToastRes(activity, R.string.jingmo_prompt1);
						}
					}
					break;
				case R.id.rl_apps_path:
					chooseAppsPath();
					break;
				case R.id.btn_update:
					checkUpdate();
					break;
				case R.id.btn_clear:
					clearCache();
					break;
				case R.id.btn_feedback:
					Intent intent = new Intent(activity, FeedbackActivity.class);
					startActivity(intent);
					break;
				case R.id.btn_help:
					Intent intent2 = new Intent(activity, WebActivity.class);
					// WebActivity receives its title and its URL through these two extras.
					intent2.putExtra("extra_title", getString(R.string.setting_help));
					intent2.putExtra("extra_url", Urls.helpUrl);
					startActivity(intent2);
					break;
				case R.id.btn_about:
					Intent intent3 = new Intent(activity, About.class);
					startActivity(intent3);
					break;
			}
		}
	};

	private void initViews() {
		findViewById(R.id.btn_back).setOnClickListener(clickListener);
		findViewById(R.id.rl_apps_path).setOnClickListener(clickListener);
		findViewById(R.id.btn_update).setOnClickListener(clickListener);
		findViewById(R.id.btn_feedback).setOnClickListener(clickListener);
		findViewById(R.id.btn_clear).setOnClickListener(clickListener);
		findViewById(R.id.btn_help).setOnClickListener(clickListener);
		findViewById(R.id.btn_about).setOnClickListener(clickListener);
		findViewById(R.id.btn_jingmo_install).setOnClickListener(clickListener);
		// Each box is set from its preference before the listener is attached, so this first
		// setChecked neither writes the value back nor starts the download dispatcher.
		CheckBox cb_display_image = (CheckBox) findViewById(R.id.cb_display_image);
		cb_display_image.setChecked(AppPreferences.isNoDisplayImage(activity));
		cb_display_image.setOnCheckedChangeListener(checkChangeListener);
		CheckBox cb_download_retry = (CheckBox) findViewById(R.id.cb_download_retry);
		cb_download_retry.setChecked(AppPreferences.isDownloadRetry(activity));
		cb_download_retry.setOnCheckedChangeListener(checkChangeListener);
		CheckBox cb_download_multasks = (CheckBox) findViewById(R.id.cb_download_multasks);
		cb_download_multasks.setChecked(AppPreferences.isDownloadMultTasks(activity));
		cb_download_multasks.setOnCheckedChangeListener(checkChangeListener);
		CheckBox cb_auto_install = (CheckBox) findViewById(R.id.cb_auto_install);
		cb_auto_install.setChecked(AppPreferences.isAutoInstall(activity));
		cb_auto_install.setOnCheckedChangeListener(checkChangeListener);
		CheckBox cb_delete_apk = (CheckBox) findViewById(R.id.cb_delete_apk);
		cb_delete_apk.setChecked(AppPreferences.isDelApk(activity));
		cb_delete_apk.setOnCheckedChangeListener(checkChangeListener);
		CheckBox cb_notify_app_update = (CheckBox) findViewById(R.id.cb_notify_app_update);
		cb_notify_app_update.setChecked(AppPreferences.isAppUpdate(activity));
		cb_notify_app_update.setOnCheckedChangeListener(checkChangeListener);
		CheckBox cb_new_game = (CheckBox) findViewById(R.id.cb_new_game);
		cb_new_game.setChecked(AppPreferences.isNewGame(activity));
		cb_new_game.setOnCheckedChangeListener(checkChangeListener);
		CheckBox cb_anti_kill = (CheckBox) findViewById(R.id.cb_anti_kill);
		cb_anti_kill.setChecked(AppPreferences.isAntiKill(activity));
		cb_anti_kill.setOnCheckedChangeListener(checkChangeListener);
		CheckBox cb_boot = (CheckBox) findViewById(R.id.cb_boot);
		cb_boot.setChecked(AppPreferences.isBoot(activity));
		cb_boot.setOnCheckedChangeListener(checkChangeListener);
		showAppsPath();
		refreshJingmoBox();
	}

	/**
	 * Sets the jingmo box from the stored flag; it is called at start-up and after each change
	 * made in clickListener.
	 */
	private void refreshJingmoBox() {
		MyCheckBox btn_jingmo_install = (MyCheckBox) findViewById(R.id.btn_jingmo_install);
		btn_jingmo_install.setChecked(AppPreferences.isJingmoInstall(activity));
	}

	private void showAppsPath() {
		TextView tv_apps_path = (TextView) findViewById(R.id.tv_apps_path);
		// Shows the "/7yaz/" folder under the SystemInfo cache path, which is the same folder
		// clearCache deletes.
		tv_apps_path.setText(SystemInfo.getCachePath(activity) + "/7yaz/");
	}

	/**
	 * Shows a single-choice list of external volume paths and stores the index of the chosen
	 * entry, not the path text.
	 */
	private void chooseAppsPath() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppPreferences.setSdsPath(activity, which);
				showAppsPath();
				dialog.dismiss();
			}
		};
		try {
			String[] path = DeviceUtils.getExternalVolumePaths(this);
			int currIndex = AppPreferences.getSdsPath(activity);
			// A stored index can run past the current list, e.g. index 2 when only two paths
			// (indices 0 and 1) exist, so the preselection falls back to the first entry.
			if (currIndex >= path.length) {
				currIndex = 0;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.setting_apk_path_select);
			builder.setSingleChoiceItems(path, currIndex, listener);
			builder.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The listener passed to the confirm dialog runs the deletion; null is passed as its second
	 * listener.
	 */
	private void clearCache() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showLoading();
				// Deletion runs on a new thread, and the toast and hideLoading are posted back
				// with runOnUiThread because Android views may only be touched on the main thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							FileUtils.deletePath(SystemInfo.getCachePath(activity) + "/7yaz/");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									MessageUtil.showToastRes(activity, R.string.setting_clear_success);
									hideLoading();
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		};
		MessageUtil.showConfirmDialog(activity, getString(R.string.setting_clear_msg), listener, null);
	}

	/**
	 * This showLoading is paired with the hideLoading at the end of onDataReceived for the
	 * matching CheckUpdateTask.
	 */
	private void checkUpdate() {
		showLoading();
		CheckUpdateRequest request = new CheckUpdateRequest(ApiResponse.class);
		// The reply comes back tagged with this CheckUpdateTask, which onDataReceived matches on.
		RequestManager.startTask(this, request, new CheckUpdateTask());
	}

	@Override
	protected void onDataReceived(RequestTask task) {
		// Replies to other task types are ignored and leave the loading state unchanged.
		if (task instanceof CheckUpdateTask) {
			// On a request error no dialog or toast is shown, but loading is still hidden below.
			if (task.getError() == TaskThread.ErrorType.NONE) {
				ApiResponse info = task.getResponse();
				// the code holds the latest version code, the message the link to open
				if (info.getCode() > SystemInfo.getAppVersionCode(this)) {
					// Kept in the field so the dialog's button, which runs later, opens this link.
					updateUrl = info.getMessage();
					MessageUtil.showDialogWithButtons(this, "发现新版本" + info.getTitle(), info.getAuthor(), "马上更新", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// ACTION_VIEW with the BROWSABLE category asks the system for an app
							// that can open the link, such as a browser.
							Uri uri = Uri.parse(updateUrl);
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setData(uri);
							startActivity(intent);
						}
					}, "下次再说", null);
				} else {
					MessageUtil.showToast(this, "恭喜您，您安装的已经是最新版了！");
				}
			}
			hideLoading();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews looks up its views.
		setContentView(R.layout.activity_setting);
		initViews();
	}
}
