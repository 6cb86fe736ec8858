/*
 * Extends an app record with download, unzip and install progress, and defines the order in which
 * such records sort. APK bytes and data-package bytes are kept in separate fields and summed by
 * getDownloadedSize, while unzipped bytes can be either set outright or accumulated. compareTo
 * delegates to compareOrder, so sorting a collection of these records follows its installed,
 * status and timestamp rules.
 */
package cn.raltelio.market.data.gift;

import java.io.Serializable;

public class AppOrder extends AppInfo implements Serializable, Comparable {
	private int status;// 下载状态
	private int zipStatus;
	private long dataDownloaded;
	private long apkDownloaded;
	private long unzippedSize;
	private long lastUnzippedSize;
	private long lastDownloadedSize;
	private boolean zipFailed;
	private boolean zipCancelled;
	private long timestamp;
	private boolean installed;
	private boolean running;
	private int errorCode;
	private int installStatus;

	public int getInstallStatus() {
		return installStatus;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isInstalled() {
		return installed;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isZipCancelled() {
		return zipCancelled;
	}

	/**
	 * 先按 installed 排序，再按状态（2 优先），最后按 timestamp 从大到小排序
	 */
	public int compareOrder(AppOrder order) {
		// The rules apply in order. First, installed false comes before true. Next, when the
		// statuses differ, the side with status 2 comes first. Otherwise the larger timestamp
		// comes first. Differing statuses where neither is 2, such as 1 and 3, fall through to
		// timestamp; a 2 beats a 3 as it beats a 1. The initial -1 is always overwritten.
		int comp = -1;
		// For example, comparing A (not installed, status 1, timestamp 10) with B (not installed,
		// status 2, timestamp 20) gives 1, so B sorts first. If both had status 1, B's larger
		// timestamp would still put it first.
		if (!this.installed && order.isInstalled()) {
			comp = -1;
		} else if (this.installed && !order.isInstalled()) {
			comp = 1;
		} else if (this.status != order.getStatus()
				&& this.status == 2) {
			comp = -1;
		} else if (this.status != order.getStatus()
				&& order.getStatus() == 2) {
			comp = 1;
		} else {
			if (this.timestamp - order.getTimestamp() > 0) {
				comp = -1;
			} else if (this.timestamp - order.getTimestamp() < 0) {
				comp = 1;
			} else {
				comp = 0;
			}
		}
		return comp;
	}

	public int getStatus() {
		return status;
	}

	public long getDataDownloaded() {
		return dataDownloaded;
	}

	public long getApkDownloaded() {
		return apkDownloaded;
	}

	public long getDownloadedSize() {
		// Adds the APK and data-package byte counts; 300 and 700 give 1000.
		return apkDownloaded + dataDownloaded;
	}

	public boolean isZipFailed() {
		return zipFailed;
	}

	public int getZipStatus() {
		return zipStatus;
	}

	public long getUnzippedSize() {
		return unzippedSize;
	}

	public long getLastDownloadedSize() {
		return lastDownloadedSize;
	}

	public long getLastUnzippedSize() {
		return lastUnzippedSize;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public int compareTo(Object appOrder) {
		// Uses a raw Comparable, so an argument that is not an AppOrder throws ClassCastException,
		// and null throws NullPointerException inside compareOrder.
		return compareOrder((AppOrder) appOrder);
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	public void setZipCancelled(boolean zipCancelled) {
		this.zipCancelled = zipCancelled;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setZipFailed(boolean zipFailed) {
		this.zipFailed = zipFailed;
	}

	public void setInstallStatus(int installStatus) {
		this.installStatus = installStatus;
	}

	public void setDataDownloaded(long dataDownloaded) {
		this.dataDownloaded = dataDownloaded;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setApkDownloaded(long apkDownloaded) {
		this.apkDownloaded = apkDownloaded;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void addUnzippedSize(long unzippedSize) {
		// Adds to the running total, whereas setUnzippedSize replaces it. Starting from 0, chunks
		// of 100 and 50 give 150.
		this.unzippedSize += unzippedSize;
	}

	public void setZipStatus(int zipStatus) {
		this.zipStatus = zipStatus;
	}

	public void setUnzippedSize(long unzippedSize) {
		this.unzippedSize = unzippedSize;
	}

	public void setLastDownloadedSize(long lastDownloadedSize) {
		this.lastDownloadedSize = lastDownloadedSize;
	}

	public void setLastUnzippedSize(long lastUnzippedSize) {
		this.lastUnzippedSize = lastUnzippedSize;
	}

}
