/*
 * Queues app downloads keyed by URL and runs them on one or three worker threads that resume
 * partial files with HTTP range requests. addTask puts a task in pendingTasks and wakes waiting
 * workers. Each worker loops on takeTask, which moves a pending task into runningTasks, or blocks
 * on the manager's monitor when nothing is pending. A worker checks the network and free space,
 * fetches the optional data package before the main file, records failure or completion through
 * DownloadDao and broadcasts, then removeTask frees the URL. All queue access synchronizes on the
 * manager, and nothing runs until start has created workers.
 */
package cn.raltelio.market.util.result;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.raltelio.market.R;
import cn.raltelio.market.data.database.DownloadDao;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.util.broadcast.BroadcastReceiverHelper;
import cn.raltelio.market.util.broadcast.DataPackageManager;
import cn.raltelio.market.util.cache.OrderedCache;
import cn.raltelio.market.util.common.FileUtils;
import cn.raltelio.market.util.dialog.DeviceUtils;
import cn.raltelio.market.util.download.task.AppDownloadTask;
import cn.raltelio.market.util.text.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadManager {
	
	/**
	 * Tasks waiting for a worker, keyed by download URL; it is read and changed only inside
	 * synchronized methods, and takeTask takes entries with removeLast.
	 */
	private OrderedCache<String, AppDownloadTask> pendingTasks = new OrderedCache<String, AppDownloadTask>();
	
	/**
	 * URLs a worker currently holds; offerTask does not queue a URL found here, so a download
	 * already in progress is not queued a second time.
	 */
	private Map<String, AppDownloadTask> runningTasks = new HashMap<String, AppDownloadTask>();
	
	private Context context;
	
	public DownloadManager(Context context) {
		this.context = context;
	}
	
	/**
	 * Interrupts and drops any existing workers first, so calling start again replaces the pool
	 * instead of growing it; the multi-task preference picks three workers, otherwise one.
	 */
	public void start() {
		stopAll();
		int count = 1;
		if(AppPreferences.isDownloadMultTasks(context)) {
			count = 3;
		}
		for(int i = 0; i < count; i++) {
			DownloadWorker worker = new DownloadWorker();
			worker.start();
			workers.add(worker);
		}
	}
	
	/**
	 * notifyAll needs the monitor that takeTask waits on, which is why this method is synchronized
	 * on the manager.
	 */
	public synchronized void addTask(AppDownloadTask task) {
		offerTask(task);
		if(!isQueueEmpty()) {
			notifyAll();
		}
	}
	
	/**
	 * Workers created by start; stopAll interrupts them and forgets them without waiting for them
	 * to finish.
	 */
	private List<DownloadWorker> workers = new ArrayList<DownloadWorker>();
	
	public void stopAll() {
		for(DownloadWorker worker : workers) {
			worker.interrupt();
		}
		workers.clear();
	}
	
	/**
	 * Percent-encodes only runs of characters above 255 and copies every other character
	 * unchanged, so separators such as '/', ':' and '?' keep their meaning. For "/dl/" followed by
	 * two CJK characters and ".apk", the two characters go through one URLEncoder.encode call with
	 * the given charset, and the rest is copied as is.
	 */
	public static String encodeUrl(String url, String charset) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		StringBuilder tempBuilder = new StringBuilder();
		for(int i = 0; i < url.length(); i++) {
			char ch = url.charAt(i);
			if(ch > 255) {
				tempBuilder.append(ch);
			} else {
				// A character of 255 or below ends the current run, so the run is encoded and
				// flushed before this character is appended.
				if(tempBuilder.length() != 0) {
					result.append(URLEncoder.encode(tempBuilder.toString(), charset));
					tempBuilder.delete(0, tempBuilder.length());
				}
				result.append(ch);
			}
		}
		// Flushes a run of high characters that reaches the end of the string.
		return result.append(URLEncoder.encode(tempBuilder.toString(), charset)).toString();
	}
	
	/**
	 * Sets status 1 before persisting; downloadRange proceeds only while the status is 0, so any
	 * transfer of this task stops at its next loop check.
	 */
	private void markFailed(AppDownloadTask task) {
		task.getApp().setRunning(false);
		task.getApp().setStatus(1);
		DownloadDao.updateDownloadStatus(context, task.getApp());
	}
	
	/**
	 * Persists status 2 and broadcasts a success prompt with the app title. With auto-install on,
	 * an app with a data link goes to DataPackageManager followed by an update broadcast;
	 * otherwise the app object itself is broadcast for installation.
	 */
	private void markCompleted(AppDownloadTask task) {
		task.getApp().setRunning(false);
		task.getApp().setStatus(2);
		DownloadDao.updateDownloadStatus(context, task.getApp());
		Intent promptIntent = new Intent(BroadcastReceiverHelper.buildAction(context, 6));
		promptIntent.putExtra("extra_object", context.getString(R.string.download_success, task.getApp().getTitle()));
		context.sendBroadcast(promptIntent);
		if(AppPreferences.isAutoInstall(context)) {
			if(!StringUtils.isEmpty(task.getDataLink())) {
				DataPackageManager.submit(context, task.getApp());
				Intent updateIntent = new Intent(BroadcastReceiverHelper.buildAction(context, 4));
				context.sendBroadcast(updateIntent);
			} else {
				Intent installIntent = new Intent(BroadcastReceiverHelper.buildAction(context, 5));
				installIntent.putExtra("extra_object", task.getApp());
				context.sendBroadcast(installIntent);
			}
		}
	}
	
	private synchronized boolean isQueueEmpty() {
		return pendingTasks.size() <= 0;
	}
	
	/**
	 * Returns true without queueing when the URL is already running. Otherwise it returns whatever
	 * OrderedCache.put reports and logs a false result.
	 */
	private synchronized boolean offerTask(AppDownloadTask task) {
		if(runningTasks.containsKey(task.getUrl())) {
			return true;
		}
		boolean result = pendingTasks.put(task.getUrl(), task);
		if(!result) {
			Log.e("offer", task.getUrl() + "");
		}
		return result;
	}
	
	/**
	 * Returns null after waiting when nothing is pending, so the caller must check for null and
	 * loop back; the wait releases the monitor until addTask calls notifyAll. A taken task is
	 * flagged running, has its error code reset to 0 and enters runningTasks before the monitor is
	 * released, so offerTask sees it at once.
	 */
	private synchronized AppDownloadTask takeTask() {
		AppDownloadTask task = pendingTasks.removeLast();
		if(task == null) {
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			Log.e("poll", task.getUrl() + "");
			task.getApp().setRunning(true);
			task.getApp().setErrorCode(0);
			runningTasks.put(task.getUrl(), task);
		}
		return task;
	}
	
	/**
	 * Reached on every path that ends a worker iteration with a task, so the URL can be offered
	 * again afterwards.
	 */
	private synchronized void removeTask(AppDownloadTask task) {
		Log.e("remove", task.getUrl() + "");
		runningTasks.remove(task.getUrl());
	}

	public class DownloadWorker extends TaskThread {
		
		/**
		 * Backs isInterrupted, so a stop request made through interrupt stays visible even after
		 * an InterruptedException from wait has cleared the thread's own interrupt status.
		 */
		private boolean interrupted = false;

		@Override
		protected void execute() {
			while(!isInterrupted()) {
				AppDownloadTask task = takeTask();
				if(task != null) {
					if(!DeviceUtils.isNetworkAvailable(context)) {
						task.getApp().setErrorCode(1);
						markFailed(task);
						removeTask(task);
						continue;
					}
					// Bytes still needed: getSize times 1024, minus what the main file and the
					// data file already hold. A size of 2048 with 1,000,000 bytes on disk gives
					// 2,097,152 - 1,000,000 = 1,097,152.
					long downloadSize = task.getApp().getSize() * 1024L - 
							FileUtils.getFileSize(task.getFilePath(context)) - 
							FileUtils.getFileSize(task.getDataPath(context));
					// When a data path exists only external storage counts; otherwise the task
					// fails only if neither external nor root storage has room.
					if(!StringUtils.isEmpty(task.getDataPath(context))) {
						if(DeviceUtils.getAvailableExternalSize(context) < downloadSize) {
							markFailed(task);
							Intent promptIntent = new Intent(BroadcastReceiverHelper.buildAction(context, 6));
							promptIntent.putExtra("extra_object", 
									context.getString(R.string.sd_download_prompt));
							context.sendBroadcast(promptIntent);
							removeTask(task);
							continue;
						}
					} else {
						if(DeviceUtils.getAvailableExternalSize(context) < downloadSize 
								&& DeviceUtils.getAvailableRootSize() < downloadSize) {
							markFailed(task);
							Intent promptIntent = new Intent(BroadcastReceiverHelper.buildAction(context, 6));
							promptIntent.putExtra("extra_object", 
									context.getString(R.string.sd_download_prompt));
							context.sendBroadcast(promptIntent);
							removeTask(task);
							continue;
						}
					}
					// The data package comes first; the main file is tried only when that step
					// returned true, or when there is no data link.
					boolean dataComplete = true;
					if(!StringUtils.isEmpty(task.getDataLink())) {
						dataComplete = downloadRange(task.getDataLink(), task.getDataPath(context), true, task);
					}
					if(dataComplete) {
						// An empty main URL means the data package alone completes the task.
						if(StringUtils.isEmpty(task.getUrl())) {
							markCompleted(task);
						} else {
							downloadRange(task.getUrl(), task.getFilePath(context), false, task);
						}
					}
					removeTask(task);
				}
			}
		}
		
		@Override
		public void interrupt() {
			interrupted = true;
			super.interrupt();
		}
		
		@Override
		public boolean isInterrupted() {
			return interrupted;
		}

		/**
		 * Resumes urlString into path from the file's current size and returns true when the file
		 * is complete. Only the main file (isData false) is marked completed here, because the
		 * data step is always followed by the main one. Returns false at once unless the app
		 * status is 0.
		 */
		private boolean downloadRange(String urlString, String path, boolean isData, AppDownloadTask task) {
			if(task.getApp().getStatus() != 0) {
				return false;
			}
			HttpURLConnection conn = null;
			InputStream is = null;
			RandomAccessFile out = null;
			try {
				conn = (HttpURLConnection) new URL(encodeUrl(urlString, "UTF-8")).openConnection();
				conn.setConnectTimeout(30 * 1000);
				conn.setReadTimeout(30 * 1000);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("User-Agent", "netdisk;5.2.7;PC;PC-Windows;6.2.9200;WindowsBaiduYunGuanJia");
				// The resume offset is the byte count already on disk; the progress counters start
				// from it so they cover the whole file.
				long index = FileUtils.getFileSize(path);
				if(isData) {
					task.getApp().setDataDownloaded(index);
				} else {
					task.getApp().setApkDownloaded(index);
				}
				conn.setRequestProperty("RANGE", "bytes=" + index + "-");
				conn.setInstanceFollowRedirects(true);
				conn.connect();
				// For anything except 200 or 206: 416 counts as already complete, 404 fails the
				// task with error code 2, and any other code goes to the catch block as an
				// IOException.
				if(HttpURLConnection.HTTP_OK != conn.getResponseCode() && HttpURLConnection.HTTP_PARTIAL != conn.getResponseCode()) {
					// 416: requested range not satisfiable, the file is already complete
					if(conn.getResponseCode() == 416) {
						if(!isData) {
							markCompleted(task);
						}
						return true;
					} else if(conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
						task.getApp().setErrorCode(2);
						markFailed(task);
						return false;
					} else {
						throw new IOException();
					}
				}
				// Writing starts at the resume offset, so the bytes already stored stay in place.
				out = new RandomAccessFile(path, "rw");
				out.seek(index);
				int length = conn.getContentLength();
				Log.e("index", "index:" + index);
				Log.e("length", "length:" + length);
				int read = 0;
				long received = 0;
				byte[] buffer = new byte[1024];
				String contentRange = conn.getHeaderField("Content-Range");
				// Without a usable Content-Range total, the response is accepted only when the
				// offset equals the reported length; any other case is an error.
				if(StringUtils.isEmpty(contentRange) || !contentRange.contains("/")) {
					if(index == length) {
						if(!isData) markCompleted(task);
						return true;
					} else {
						throw new IOException();
					}
				}
				// Offset plus this response's length must equal the total after the slash; with
				// index 1000 and length 4000 the header must end in "/5000", otherwise the body
				// would not line up with the bytes on disk.
				if(length != -1 && index + length != Long.parseLong(contentRange.split("\\/")[1])) {
					throw new IOException();
				}
				is = conn.getInputStream();
				// Stops early when the worker is stopped or the status leaves 0 (after markFailed,
				// for example), leaving the partial file in place for a later resume.
				while(!isInterrupted() && task.getApp().getStatus() == 0) {
					read = is.read(buffer);
					if(read == -1) {
						break;
					}
					out.write(buffer, 0, read);
					received += read;
					if(isData) {
						task.getApp().setDataDownloaded(task.getApp().getDataDownloaded() + read);
					} else {
						task.getApp().setApkDownloaded(task.getApp().getApkDownloaded() + read);
					}
				}
				// Success needs end of stream, at least the reported length, and a non-empty body:
				// index 0 and length 5000, with 5000 bytes read and then -1, returns true, while
				// stopping after 3000 bytes returns false.
				if(read == -1 && received >= length && received > 0) {
					if(!isData) {
						markCompleted(task);
					}
					return true;
				}
				return false;
			} catch (Exception e) {
				// The task is marked failed only when retry is off and Wi-Fi is not connected;
				// otherwise its status is left unchanged and only false is returned.
				if(!AppPreferences.isDownloadRetry(context) && !DeviceUtils.isWifiConnected(context)) {
					task.getApp().setErrorCode(1);
					markFailed(task);
				}
				e.printStackTrace();
				return false;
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
