/*
 * Describes one download as a serializable record. The url and file name locate the content, the
 * category chooses the cache subfolder, and status and progress track the transfer.
 */
package cn.raltelio.market.util.download.task;

import android.content.Context;

import cn.raltelio.market.util.common.FileUtils;
import cn.raltelio.market.util.dialog.SystemInfo;

import java.io.Serializable;

public class DownloadTask implements Serializable {
	// ================================================================

	private boolean enabled = true;
	/**
	 * A new task starts enabled, unstyled, with no status, in the IMAGE category.
	 */
	private Style style = Style.NONE;
	private Status status = Status.NONE;
	private Category category = Category.IMAGE;
	/**
	 * Percent from 0 to 100 as written by setProgress; setStatus leaves it unchanged.
	 */
	private int progress;

	protected String url;
	protected String fileName;

	public enum Style {
		NONE, TEXT, BAR,
	}

	public enum Status {
		NONE, WAITING, DOWNLOADING, SUCCESS, FAIL,
	}

	public enum Category {
		IMAGE, AUDIO, APP,
	}

	// ================================================================

	public DownloadTask() {
	}

	public DownloadTask(String url) {
		this.url = url;
		// The file name is the url's hash in decimal, which may carry a minus sign.
		this.fileName = url.hashCode() + "";
	}

	// ================================================================

	public void setProgress(int progress) {
		// Reaching 100 clamps the value and marks SUCCESS, so 150 stores 100; any lower value, 40
		// for instance, marks DOWNLOADING.
		if (progress >= 100) {
			this.status = Status.SUCCESS;
			this.progress = 100;
		} else {
			this.status = Status.DOWNLOADING;
			this.progress = progress;
		}
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getFilePath(Context context) {
		String base = SystemInfo.getCachePath(context);
		String filePath = base + this.getDirectory() + this.fileName;
		// ensureFile creates an empty file, so asking for the path also creates the file.
		FileUtils.ensureFile(filePath);
		return filePath;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public Style getStyle() {
		return style;
	}

	public Status getStatus() {
		return status;
	}

	public Category getCategory() {
		return category;
	}

	public int getProgress() {
		return progress;
	}

	public String getUrl() {
		return url;
	}

	protected String getDirectory() {
		String dir;
		switch (category) {
		case IMAGE:
			dir = "/7yaz/images/";
			break;
		case AUDIO:
			// Audio shares the images folder.
			dir = "/7yaz/images/";
			break;
		case APP:
			dir = "/7yaz/apps/";
			break;
		default:
			dir = "/7yaz/";
			break;
		}
		return dir;
	}
}
