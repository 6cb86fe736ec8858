/*
 * Logs the user in either with a typed username and password or with a QQ openid, sending each as
 * a LoginRequest through RequestManager and handling the LoginTask reply in onDataReceived. Code 0
 * closes the screen. Tencent SDK results reaching onActivityResult go to qqListener, which stores
 * the openid in the shared openId field and starts the openid login. A code 1 reply while openId
 * is non-empty opens a web page for binding that QQ account. The QQ login button itself opens the
 * QQlogin web screen rather than the SDK.
 */
package cn.raltelio.market.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import cn.raltelio.market.R;
import cn.raltelio.market.data.gift.UserInfo;
import cn.raltelio.market.request.LoginRequest;
import cn.raltelio.market.response.LoginTask;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.text.StringUtils;
import cn.raltelio.market.util.http.request.RequestManager;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.result.TaskThread;
import cn.raltelio.market.util.ui.activity.BaseActivity;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity {
	/**
	 * Stays empty until the QQ listener reads an openid; onDataReceived uses a non-empty value to
	 * treat code 1 as "bind this QQ account" rather than as a plain error.
	 */
	private String openId = "";
	IUiListener qqListener = new QqLoginListener();

	@Override
	protected void onDataReceived(RequestTask task) {
		if (task instanceof LoginTask) {
			// Only a transport-level success is inspected further; any other ErrorType shows the
			// task's own error message.
			if (task.getError() == TaskThread.ErrorType.NONE) {
				UserInfo info = (UserInfo) task.getResponse();
				if (info.getCode() == 0) {
					finish();
				} else {
					// The binding page receives the openid appended to its query string; while
					// openId is empty, code 1 shows the server message like any other non-zero
					// code.
					if (info.getCode() == 1 && !"".equals(openId)) {
						Intent i = new Intent(activity, WebActivity.class);
						i.putExtra("extra_title", "绑定QQ账号");
						i.putExtra("extra_url", "http://m.appmarket.example/User/QQLogin/?Client=app&OpenId=" + openId);
						startActivity(i);
					} else
						MessageUtil.showToast(activity, info.getMessage());
				}
			} else {
				MessageUtil.showToast(activity, task.getErrorMessage());
			}
			// Runs for every LoginTask outcome, balancing the showLoading in login() and
			// onLoginInfo.
			hideLoading();
		}
	}

	private void initViews() {
		findViewById(R.id.btn_login).setOnClickListener(clickListener);
		findViewById(R.id.btn_reg).setOnClickListener(clickListener);
		findViewById(R.id.btn_back).setOnClickListener(clickListener);
		findViewById(R.id.btn_qqlogin).setOnClickListener(clickListener);
	}

	/**
	 * Checks trimmed fields in order: an empty username stops before the password is read, and
	 * each empty field shows its own toast; loading is shown and the request started only when
	 * both are present.
	 */
	private void login() {
		EditText et_username = (EditText) findViewById(R.id.et_username);
		String username = et_username.getText().toString().trim();
		if (StringUtils.isEmpty(username)) {
			MessageUtil.showToastRes(activity, R.string.login_username_empty);

		} else {
			EditText et_password = (EditText) findViewById(R.id.et_password);
			String password = et_password.getText().toString().trim();
			if (StringUtils.isEmpty(password)) {
				MessageUtil.showToastRes(activity, R.string.login_password_empty);

			} else {
				showLoading();

				LoginRequest request = new LoginRequest(UserInfo.class,
						username, password);
				LoginTask response = new LoginTask();
				RequestManager.startTask(activity, request, response);
			}
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btn_reg:
				Intent intent = new Intent(activity,
						cn.raltelio.market.ui.activity.RegisterActivity.class);
				startActivity(intent);
				break;
			case R.id.btn_back:
				finish();
				break;

			case R.id.btn_login:
				login();
				break;

			case R.id.btn_qqlogin:
				intent = new Intent(activity, QQlogin.class);
				startActivity(intent);
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 11101 is handed to Tencent.onActivityResultData, which reports through
		// qqListener; every result still reaches the superclass.
		if (requestCode == 11101) {
			Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initViews();
	}

	private class QqLoginListener implements IUiListener {

		protected void onLoginInfo(JSONObject values) {
			try {
				// A missing "openid" key throws and leaves openId at its previous value, so the
				// empty check below also covers that case on a first attempt.
				openId = values.getString("openid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if ("".equals(openId))
				MessageUtil.showDialog(LoginActivity.this, "登录失败",
						"登录失败，无法获取到openId", "知道了");
			else {
				showLoading();
				Log.e("qqOpenId", openId);
				// The single-argument LoginRequest sends the openid instead of credentials; its
				// reply arrives in onDataReceived like a password login.
				LoginRequest request = new LoginRequest(UserInfo.class, openId);
				LoginTask response = new LoginTask();
				RequestManager.startTask(activity, request, response);
			}
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onComplete(Object arg0) {
			// Assumes the SDK hands over a JSONObject; any other type throws ClassCastException
			// here.
			JSONObject values = (JSONObject) arg0;
			onLoginInfo(values);
		}

		@Override
		public void onError(UiError error) {
		}
	}

}
