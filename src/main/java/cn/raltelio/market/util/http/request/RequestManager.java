/*
 * Keeps one process-wide list of running ServerRequestTask objects and holds only the application
 * context. startTask starts a task and records it. A broadcast listener for message code 3 removes
 * the task whose result has the same creation time as the RequestTask carried in the message.
 */
package cn.raltelio.market.util.http.request;

import android.content.Context;
import android.os.Message;

import cn.raltelio.market.util.broadcast.BroadcastReceiverHelper;
import cn.raltelio.market.util.broadcast.MessageListener;
import cn.raltelio.market.util.result.ServerRequestTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述: 请求管理器
 */
public class RequestManager implements MessageListener {
	private static RequestManager instance;
	private Context context;
	private List<ServerRequestTask> tasks = new ArrayList<ServerRequestTask>();
	private BroadcastReceiverHelper handler;
	
	private RequestManager(Context context){
		this.context = context.getApplicationContext();
		initHandler();
	}
	
	public synchronized static RequestManager getInstance(Context context){
		if(instance == null)
			instance = new RequestManager(context);
		return instance;
	}
	
	private void initHandler() {
		if (handler == null) {
			// 3: 请求结果消息
			handler = new BroadcastReceiverHelper(context,
					new int[] { 3 });
			handler.setListener(this);
		}
	}
	
	public static void startTask(Context context,ApiRequest request,RequestTask requestTask){
		// Any null argument makes the call a silent no-op; no task is created.
		if(context == null || request == null || requestTask == null)
			return;
		ServerRequestTask task = new ServerRequestTask(context,request,requestTask);
		// The task is started before it is added to the list.
		task.start();
		getInstance(context).tasks.add(task);
	}

	@Override
	public void onMessage(Message msg) {
		switch(msg.what){
			case 3:
				RequestTask requestTask = (RequestTask)msg.obj;
				for(ServerRequestTask task : tasks){
					// Tasks are matched by the millisecond creation time, so two tasks created in
					// the same millisecond both match, and the first one found is removed.
					if(task.getResult().getCreateTime() == requestTask.getCreateTime()){
						 tasks.remove(task);
						 // Leaving the loop right after the removal keeps the for-each from
						 // stepping on over the list it just changed.
						 break;
					}
				}
				break;
			default:
				break;
		}
		
	}
}
