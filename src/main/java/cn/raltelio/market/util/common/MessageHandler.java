/*
 * Handler that holds its callback only weakly and forwards each non-null Message to it, so a
 * pending message never keeps the callback alive.
 */
package cn.raltelio.market.util.common;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class MessageHandler<T extends MessageCallback> extends Handler {
	// ================================================================

	private WeakReference<T> target;

	// ================================================================

	public MessageHandler(T callback) {
		target = new WeakReference<T>(callback);
	}

	// ================================================================

	@Override
	public void handleMessage(Message msg) {
		// The callback is looked up on each message, so one that has since been collected is
		// skipped.
		MessageCallback callback = target.get();
		if (callback != null && msg != null) {
			callback.handleMessage(msg);
		}
	}
}
