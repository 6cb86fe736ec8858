/*
 * Implemented by objects that MessageHandler forwards dispatched Messages to.
 */
package cn.raltelio.market.util.common;

import android.os.Message;

public interface MessageCallback {
	public void handleMessage(Message msg);
}
