/*
 * Callback that BroadcastReceiverHelper invokes with each rebuilt Message.
 */
package cn.raltelio.market.util.broadcast;

import android.os.Message;

public interface MessageListener {
	public void onMessage(Message message);
}
