/*
 * Turns app-scoped broadcasts into Handler messages. The constructor registers a receiver for each
 * action built from the package name plus an integer id. onReceive parses the id back into
 * Message.what and copies the extras. The MessageHandler then delivers the message to
 * handleMessage, which passes it to the current listener.
 */
package cn.raltelio.market.util.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

import cn.raltelio.market.util.common.MessageCallback;
import cn.raltelio.market.util.common.MessageHandler;

/**
 * 注意: context.registerReceiver 若重复注册, 将多次执行send
 */
public class BroadcastReceiverHelper implements MessageCallback {
	// ================================================================

	private Context context;
	private MessageHandler<MessageCallback> handler;
	private MessageListener listener;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Stripping the package name leaves the id; for example, com.example7 gives 7.
			int what = Integer.parseInt(intent.getAction().replaceFirst(context.getPackageName(), ""));
			Message msg = new Message();
			msg.what = what;
			msg.arg1 = intent.getIntExtra("extra_arg1", 0);
			msg.arg2 = intent.getIntExtra("extra_arg2", 0);
			msg.obj = intent.getSerializableExtra("extra_object");
			// Delivery runs on the Looper of the thread that built this helper.
			handler.sendMessage(msg);
		}
	};

	// ================================================================

	public BroadcastReceiverHelper(Context context, int[] actionArray) {
		this.context = context;
		this.handler = new MessageHandler<MessageCallback>(this);
		IntentFilter filter = new IntentFilter();
		for (int i = 0; i < actionArray.length; i++) {
			filter.addAction(buildAction(context, actionArray[i])); // 添加Intent action, 见类注释
		}
		// Only senders holding the app's signature permission (the manifest's) reach the receiver;
		// other apps' broadcasts are not delivered.
		context.registerReceiver(receiver, filter, context.getPackageName() + ".permission.EVENT", null);
	}

	// ================================================================

	public static String buildAction(Context context, int actionId) {
		return context.getPackageName() + actionId;
	}

	public void unregister() {
		context.unregisterReceiver(receiver);
		// Clearing the listener means messages still queued are dropped in handleMessage.
		listener = null;
	}

	@Override
	public void handleMessage(Message message) {
		if (listener != null) {
			listener.onMessage(message);
		}
	}

	public void setListener(MessageListener listener) {
		this.listener = listener;
	}
}
