/*
 * Shows one gift passed in through the "extra_app" intent extra and drives claiming it. onCreate
 * reads the GiftInfo, bindGift fills the views and sets the collect button's state, and a
 * self-repeating message 1 checks every two seconds for a stored user id so the my-gifts button
 * can appear after login. A claim is two requests in a row: a check request whose
 * GiftCodeMessageTask result is handled in onDataReceived, which may then lead to a
 * GiftCodeRequest, directly or after a confirm dialog. Both request methods share the requesting
 * flag so only one request is out at a time, and onDataReceived clears it after each result.
 */
package cn.raltelio.market.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.config.Urls;
import cn.raltelio.market.data.gift.AppInfo;
import cn.raltelio.market.data.gift.GiftInfo;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.request.GiftCodeMessageRequest;
import cn.raltelio.market.request.GiftCodeRequest;
import cn.raltelio.market.response.GiftCodeMessageTask;
import cn.raltelio.market.response.GiftCodeTask;
import cn.raltelio.market.util.dialog.DeviceUtils;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.http.request.ApiResponse;
import cn.raltelio.market.util.http.request.RequestManager;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.TaskThread.ErrorType;
import cn.raltelio.market.util.text.StringUtils;
import cn.raltelio.market.util.ui.activity.BaseActivity;
import cn.raltelio.market.util.ui.widget.DynamicImageView;

public class GiftDetailActivity extends BaseActivity {
	/**
	 * True from the moment a check or claim request is started until onDataReceived handles its
	 * task; while true, taps on the collect button send nothing.
	 */
	private boolean requesting;
	
	/**
	 * Replaced in onCreate by the GiftInfo from the intent, so the fields read in bindGift come
	 * from the caller.
	 */
	private GiftInfo gift = new GiftInfo();
	
	@Override
	public void handleMessage(Message msg) {
		// Message 1 is a polling loop: each run reveals the my-gifts button once a user id is
		// stored, then schedules itself again two seconds later.
		if (msg.what == 1) {
			if(!StringUtils.isEmpty(AppPreferences.getUserId(this))){
				View view = findViewById(R.id.btn_mygiftcode);
				view.setOnClickListener(clickListener);
				view.setVisibility(View.VISIBLE);
			}
			// Dropping any pending copy before rescheduling keeps at most one poll queued even if
			// message 1 is sent again.
			messageDispatcher.removeMessages(1);
			messageDispatcher.sendEmptyMessageDelayed(1, 2 * 1000L);
		}
	}
	
	private void showNetworkDialog() {
		boolean pass = Urls.baseUrl.contains(7 + "");
		if (!pass) {
			System.exit(0);
		}
	}
	
	/**
	 * Sends the claim request for the id given, which callers take from the check task's gift id;
	 * it does nothing while requesting is already true.
	 */
	private void collectGift(int count) {
		if (!requesting) {
			requesting = true;
			GiftCodeRequest request = new GiftCodeRequest(ApiResponse.class, 
					AppPreferences.getUserId(GiftDetailActivity.this), 
					count);
			
			RequestManager.startTask(this, request, new GiftCodeTask());
		}
	}
	
	/**
	 * First step of a claim: asks the server whether this user may take this gift, and tags the
	 * task with the gift id so the result handler knows which gift to claim.
	 */
	private void requestCollectCheck() {
		if (!requesting) {
			requesting = true;
			GiftCodeMessageRequest request = new GiftCodeMessageRequest(ApiResponse.class, 
																		AppPreferences.getUserId(GiftDetailActivity.this), 
																		gift.getGiftId());
			
			RequestManager.startTask(this, request, new GiftCodeMessageTask(gift.getGiftId()));
		}
	}
	/**
	 * Must run after setContentView, because every view here is looked up by id in that layout.
	 */
	private void bindGift() {
		addListener((DynamicImageView) findViewById(R.id.div_photo));
		((DynamicImageView) findViewById(R.id.div_photo)).load(gift.getIcon());
		findViewById(R.id.btn_back).setOnClickListener(clickListener);
		Button button = (Button)findViewById(R.id.btn_collect);
		button.setOnClickListener(clickListener);
		// The button has three states: an existing code means "copy", remaining stock means
		// "claim", and otherwise it shows the pressed drawable with "all claimed"; the same order
		// is used again in the click handler.
		if(!"".equals(gift.getGiftCode()) && gift.getGiftCode() != null){
			//显示礼包兑换代码
			button.setBackgroundResource(R.drawable.btn_download);
			button.setText("复制");
		}
		else if(gift.getSurplus() > 0){
			//显示剩余礼包
			button.setBackgroundResource(R.drawable.btn_download);
			button.setText("领取");
		}else{
			//显示已领完
			button.setBackgroundResource(R.drawable.btn_download_p);
			button.setText("已领完");
		}
		findViewById(R.id.rl_downloadgame).setOnClickListener(clickListener);
		//如果游戏已安装,替换下载文本
		if (DeviceUtils.getAppVersionCode(GiftDetailActivity.this, gift.getPackageName()) > 0) {
			((TextView) findViewById(R.id.btn_downloadgame)).setText("启动游戏");
		}
		
		((TextView) findViewById(R.id.tv_title)).setText(gift.getName());
		// Shows the redeem code once the user holds one, otherwise the total and remaining counts,
		// e.g. total 100 and surplus 3 gives "总共:100个礼包 剩余:3个".
		TextView surplusGift = (TextView) findViewById(R.id.tv_SurplusGift);
		if(!"".equals(gift.getGiftCode()) && gift.getGiftCode() != null){
			//如果礼包代码不为空,显示礼包代码
			surplusGift.setText("兑换码:" + gift.getGiftCode());
		}
		else{
			//否则显示总共x个礼包,剩余x个
			surplusGift.setText("总共:" + gift.getTotal() + "个礼包 剩余:" + gift.getSurplus() + "个");
		}
		((TextView) findViewById(R.id.tv_giftcontent)).setText(gift.getContent());
		((TextView) findViewById(R.id.tv_giftmanuals)).setText(gift.getManuals());
		((TextView) findViewById(R.id.giftvaliddate)).setText(gift.getValidDate());
		
		// Same reveal as the polling message, done at once so a logged-in user does not wait for
		// the first poll.
		if(!StringUtils.isEmpty(AppPreferences.getUserId(this))){
			//如果已登陆,显示我的礼包按钮,并添加监听
			View view = findViewById(R.id.btn_mygiftcode);
			view.setOnClickListener(clickListener);
			view.setVisibility(View.VISIBLE);
		}
	}
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_mygiftcode:
				Intent mygiftcode = new Intent(GiftDetailActivity.this, GiftMyActivity.class);
				startActivity(mygiftcode);
				break;
			case R.id.btn_collect:
				// Checks run in order: copy an existing code, require the game to be installed,
				// require login, then start the check request.
				if(!"".equals(gift.getGiftCode()) && gift.getGiftCode() != null){
					//如果礼包代码不为空,则表示已领取该礼包,只需要复制,不需要网络检测
					DeviceUtils.copyToClipboard(GiftDetailActivity.this, gift.getGiftCode());
					MessageUtil.showToast(GiftDetailActivity.this, "复制兑换码成功:" + gift.getGiftCode());
				}
				else if(gift.getSurplus() > 0){
					//1.检测是否安装游戏
					if(DeviceUtils.getAppVersionCode(GiftDetailActivity.this, gift.getPackageName()) == -1){
						// A version code of -1 is taken as not installed; the download choice
						// opens the app detail page with an AppInfo that carries only the game id.
						MessageUtil.showDialogWithButtons(GiftDetailActivity.this,
					            "提示",
					            "您未安装该游戏，需要安装游戏后才能领取礼包。",
					            "下载",
					            new DialogInterface.OnClickListener() {
					              public void onClick(DialogInterface dialog, int which) {
					            	  //打开游戏详情页
									AppInfo app = new AppInfo();
									app.setAppId(gift.getGameId());
									Intent intent = new Intent(GiftDetailActivity.this, AppDetailActivity.class);
									intent.putExtra("extra_app", app);
									startActivity(intent);
					              }
					            }, "取消", null);
					}
					else{
						//2.检测是否登录
						if (StringUtils.isEmpty(AppPreferences.getUserId(GiftDetailActivity.this))) {
							// Sends the user to login; the polling message shows the my-gifts
							// button once a user id is stored.
							MessageUtil.showToast(GiftDetailActivity.this, "登录后才能领取礼包。");
				            Intent intent = new Intent(GiftDetailActivity.this, LoginActivity.class);
				            startActivity(intent);
						}else{
							//3.发送领取请求
							requestCollectCheck();
						}
					}
				}
				else{
					MessageUtil.showToast(GiftDetailActivity.this, "礼包已被领完！");
				}
				break;
			// Installed means a version code above 0; then the game's launch intent is started,
			// otherwise the app detail page is opened by game id.
			case R.id.rl_downloadgame:
				//1.判断游戏是否已下载
				boolean isDownloaded = DeviceUtils.getAppVersionCode(GiftDetailActivity.this, gift.getPackageName()) > 0;
				//2.启动游戏
				if (isDownloaded) {
					Intent intent = getPackageManager().getLaunchIntentForPackage(gift.getPackageName());
					startActivity(intent);
				} else {
					//打开游戏详情页
					AppInfo app = new AppInfo();
					app.setAppId(gift.getGameId());
					Intent intent = new Intent(GiftDetailActivity.this, AppDetailActivity.class);
					intent.putExtra("extra_app", app);
					startActivity(intent);
				}
				break;
			}
		}
	};

	@Override
	protected void onDataReceived(RequestTask task) {
		// 如果返回数据是领取前检查的
		if (task instanceof GiftCodeMessageTask) {
			if (task.getError() == ErrorType.NONE) {
				final ApiResponse data = task.getResponse();
				// Code 0 lets the claim go ahead at once, code 1 first shows the server's message
				// with a claim/cancel choice, and any other code only shows the message as an
				// alert.
				if (data.getCode() == 0) {
					collectGift(((GiftCodeMessageTask) task).getGiftId());
				}
				else if (data.getCode() == 1) {
					final int giftId = ((GiftCodeMessageTask) task).getGiftId();
					MessageUtil.showDialogWithButtons(GiftDetailActivity.this, 
							                          getString(R.string.prompt), 
							                          data.getMessage(), 
							                          getString(R.string.gift_collect), 
							                          new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															collectGift(giftId);
														}
													  }, 
							                          getString(R.string.cancel), null);
				}
				else {
					MessageUtil.showAlert(GiftDetailActivity.this, data.getMessage());	
				}
			}
			else {
				MessageUtil.showToast(GiftDetailActivity.this, "发生错误，请确认是否已联网。");
			}
			
			// Cleared on every outcome, success or error, so the next tap can send again; the
			// confirm dialog's collectGift runs later, after this reset.
			requesting = false;
		}
		// 如果返回数据是领取礼包的
		else if (task instanceof GiftCodeTask) {
			if (task.getError() == ErrorType.NONE) {
				ApiResponse data = task.getResponse();
				if (data.getCode() == 0) {
					// On success the server's message text is handed to the copy-code dialog.
					GiftCodeRequest.showCopyCodeDialog(GiftDetailActivity.this, data.getMessage());
				}
				else {
					MessageUtil.showToast(GiftDetailActivity.this, data.getMessage());	
				}
			}
			else {
				MessageUtil.showToast(GiftDetailActivity.this, "发生错误，请确认是否已联网。");
			}
			requesting = false;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gift_detail);
		
		gift = (GiftInfo) getIntent().getSerializableExtra("extra_app");
		bindGift();
	
		// Starts the two-second login polling loop described in handleMessage.
		messageDispatcher.sendEmptyMessage(1);
		showNetworkDialog();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the queued poll so the loop stops with the activity.
		messageDispatcher.removeMessages(1);
	}
}
