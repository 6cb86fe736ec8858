/*
 * Static helpers for screen size, hiding the soft keyboard, one shared toast and AlertDialogs.
 * Confirm, single-button and alert dialogs all go through showDialogWithButtons, where an empty
 * label leaves that button out.
 */
package cn.raltelio.market.util.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class MessageUtil {
	/**
	 * One toast is shared by every call; it is built with the first caller's context and duration,
	 * and later calls only replace its text and show it again, so quick messages replace each
	 * other instead of queuing.
	 */
	public static Toast toast;

	// 获取屏幕分辨率度
	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Pixels of the default display as filled in by getMetrics.
		return metrics.widthPixels;
	}
	
	public static void hideKeyboard(Context context, View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view's window token tells the input method which window's keyboard to close; flag 0
		// asks for no special behaviour.
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	// 获取屏幕分辨率高
	public static int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return metrics.heightPixels;
	}
	
	public static void showToastRes(Context context, int stringId) {
		showToastDuration(context, context.getString(stringId), Toast.LENGTH_SHORT);
	}
	
	public static void showToastResDuration(Context context, int stringId, int duration) {
		showToastDuration(context, context.getString(stringId), duration);
	}

	public static void showToast(Context mContext, String content) {
		showToastDuration(mContext, content, Toast.LENGTH_SHORT);
	}
	
	public static void showToastDuration(Context mContext, String content, int duration) {
		// Example: showToastDuration(ctx, "a", LENGTH_LONG) after an earlier short toast still
		// shows a short one, since duration is only read when the toast is created.
		if(toast == null) toast = Toast.makeText(mContext, content, duration);
		String string = "<b>" + "<font color=\"#ff8c02\">" + content + "</b>";
		// Content is wrapped in bold and colour HTML and parsed with Html.fromHtml, so markup
		// inside content is interpreted as well.
		toast.setText(Html.fromHtml(string));
		toast.show();
	}

	/**
	 * 显示文本提示信息,里面包含确认和取消的功能
	 * 
	 * @param message
	 *            : 文本提示信息
	 * @param positive
	 *            : 确认
	 * @param negative
	 *            : 取消
	 */
	public static void showConfirmDialog(Context mContext, String message,
			DialogInterface.OnClickListener positive,
			DialogInterface.OnClickListener negative) {
		showDialogWithButtons(mContext, "提示", message, "确认", positive, "取消",
				negative);
	}

	/**
	 * 显示文本提示信息,里面包含 确定的功能
	 * 
	 * @param messageTitle
	 *            : 文本提示标题
	 * @param message
	 *            : 文本提示信息
	 * @param buttonText
	 *            : 确认
	 */
	public static void showDialog(Context mContext, String messageTitle,
			String message, String buttonText) {
		// With an empty positive label only one button is built, in the negative slot, so
		// buttonText appears as a negative button with no listener.
		showDialogWithButtons(mContext, messageTitle, message, "", null,
				buttonText, null);
	}

	public static void showDialogWithButtons(Context mContext,
			String messageTitle, String message, String positive,
			DialogInterface.OnClickListener positiveListener, String negative,
			DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(messageTitle);
		builder.setMessage(message);
		if (positive != "") {
			builder.setPositiveButton(positive, positiveListener);
		}
		if (negative != "") {
			builder.setNegativeButton(negative, negativeListener);
		}
		builder.create().show();
	}

	/**
	 * 出现提示信息
	 */
	public static void showAlert(Context mContext, String message) {
		// Same single-button pattern as showDialog, with a fixed title and label.
		showDialogWithButtons(mContext, "提示", message, "", null, "知道了", null);
	}
}
