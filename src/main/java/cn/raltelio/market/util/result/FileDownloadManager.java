/*
 * Downloads whole files one at a time on its own thread and reports the outcome by broadcast.
 * addFile queues a task keyed by URL and wakes the thread. execute loops on takeFile, which waits
 * on this object while the queue is empty, then fetches the file with a plain request into the
 * task's file path. Queue access and waiting share this object's monitor, and the thread must be
 * started before queued files run.
 */
package cn.raltelio.market.util.result;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.raltelio.market.util.broadcast.BroadcastReceiverHelper;
import cn.raltelio.market.util.cache.OrderedCache;
import cn.raltelio.market.util.common.FileUtils;
import cn.raltelio.market.util.dialog.DeviceUtils;
import cn.raltelio.market.util.download.task.DownloadTask;
import cn.raltelio.market.util.download.task.DownloadTask.Status;
import cn.raltelio.market.util.download.task.DownloadTask.Style;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadManager extends TaskThread{
	
	/**
	 * Files waiting to download, keyed by URL; takeFile takes entries with removeLast.
	 */
	private OrderedCache<String, DownloadTask> pendingFiles = new OrderedCache<String, DownloadTask>();
	
	private Context context;
	
	public FileDownloadManager(Context context) {
		this.context = context;
	}
	
	/**
	 * Tasks with a display style always broadcast; tasks with Style.NONE broadcast only on SUCCESS
	 * or FAIL.
	 */
	private void notifyProgress(DownloadTask task) {
		if(task.getStyle() != Style.NONE 
				|| task.getStatus() == Status.SUCCESS
				|| task.getStatus() == Status.FAIL) {
			Intent intent = new Intent(BroadcastReceiverHelper.buildAction(context, 2));
			intent.putExtra("extra_object", task);
			context.sendBroadcast(intent);
		}
	}
	
	private synchronized boolean offerFile(DownloadTask task) {
		return pendingFiles.put(task.getUrl(), task);
	}
	
	/**
	 * Returns null after a wait; on interruption the interrupt status is restored, so the
	 * isInterrupted check in execute ends the loop.
	 */
	private synchronized DownloadTask takeFile() {
		DownloadTask task = pendingFiles.removeLast();
		if(task == null) {
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
		return task;
	}
	
	private synchronized boolean isQueueEmpty() {
		return pendingFiles.size() <= 0;
	}

	@Override
	protected void execute() {
		while(!isInterrupted()) {
			DownloadTask task = takeFile();
			if(task != null) {
				if(!DeviceUtils.isNetworkAvailable(context)) {
					task.setStatus(Status.FAIL);
					notifyProgress(task);
					continue;
				}
				HttpURLConnection conn = null;
				InputStream is = null;
				OutputStream out = null;
				try {
					String urlString = task.getUrl();
					URL url = new URL(urlString);	
					Log.e("file_url", url.toString());
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(30 * 1000);
					conn.setReadTimeout(30 * 1000);
					// Redirects are not followed, so a redirect response is not 200 and becomes a
					// failure.
					conn.setInstanceFollowRedirects(false);
					conn.connect();

					if(HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
						throw new IOException();
					}
					int length = conn.getContentLength();
					// A missing or zero length fails the task, because progress is computed as a
					// share of it.
					if(length <= 0) {
						task.setStatus(Status.FAIL);
						notifyProgress(task);
						continue;
					}
					is = conn.getInputStream();
					out = new FileOutputStream(task.getFilePath(context));
					int read = 0;
					int received = 0;
					byte[] buffer = new byte[1024];
					// The multiplication uses a long, so large files do not overflow: 30,000,000
					// received of 60,000,000 gives 50.
					while(!isInterrupted() && (read = is.read(buffer)) != -1) {
						received += read;
						out.write(buffer, 0, read);
						task.setProgress((int) (received * 100L / length));
					}
					//下载结束发通知
					notifyProgress(task);
				} catch (Exception e) {
					// Deletes the partial file so no truncated file stays at the task's path.
					FileUtils.deletePath(task.getFilePath(context));
					e.printStackTrace();
					task.setStatus(Status.FAIL);
					notifyProgress(task);
				} finally {
					if(is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(conn != null) {
						conn.disconnect();
					}
				}
			}
		}
	}
	
	/**
	 * A task the cache does not accept is set to WAITING and reported; an accepted task is not
	 * reported until its download ends.
	 */
	public synchronized void addFile(DownloadTask task) {
		if(!offerFile(task)) {
			task.setStatus(Status.WAITING);
			notifyProgress(task);
		}
		if(!isQueueEmpty()) {
			notifyAll();
		}
	}
}
