/*
 * Static helpers for creating, sizing, deleting and describing files on the local file system.
 */
package cn.raltelio.market.util.common;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class FileUtils {
	// ///////////////////////////////////////////////////////////////////

	public static File ensureFile(String filename) {
		// Creates missing parent folders and an empty file, and returns null if creation throws.
		File file = new File(filename);
		if (!file.exists()) {
			try {
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				file.createNewFile();
			} catch (IOException e) {
				file = null;
				e.printStackTrace();
			}
		}
		return file;
	}

	// ///////////////////////////////////////////////////////////////////

	/**
	 * 转换文件大小
	 */
	public static String formatSize(long size) {
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString;
		// Integer division keeps whole kilobytes, so 1,536 bytes show as 1.0KB and 5,242,880 bytes
		// as 5.00MB.
		float kb = size / 1024;
		if (kb < 1024) {
			fileSizeString = kb + "KB";
		} else if (kb < 100 * 1024) {
			fileSizeString = df.format(kb / 1024) + "MB";
		} else if (kb < 999 * 1024) {
			df = new DecimalFormat("#.0");
			fileSizeString = df.format(kb / 1024) + "MB";
		} else {
			fileSizeString = df.format(kb / 1024 / 1024) + "GB";
		}
		return fileSizeString;
	}

	// ///////////////////////////////////////////////////////////////////

	/**
	 * 删除文件
	 */
	public static void deleteFile(File file) {
		if (file.isFile()) {
			file.delete();
		} else if (file.isDirectory()) {
			// Children are deleted first because a folder is removed only when it is empty.
			File[] files = file.listFiles();
			// listFiles can return null, for example when the folder is unreadable; then only the
			// folder itself is attempted.
			if (files == null || files.length == 0) {
				file.delete();
			} else {
				for (int i = 0; i < files.length; i++) {
					deleteFile(files[i]);
				}
				file.delete();
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////

	/**
	 * 获取文件的大小
	 */
	public static long getFileSize(File file) {
		// A missing file reports 0, the same as an empty one.
		if (!file.exists()) {
			return 0;
		}
		return file.length();
	}

	// ///////////////////////////////////////////////////////////////////

	public static void deletePath(String filename) {
		// Null or empty names are ignored.
		if (filename != null && filename.length() > 0) {
			deleteFile(new File(filename));
		}
	}

	// ///////////////////////////////////////////////////////////////////

	public static boolean fileExists(String filename) {
		File file = new File(filename);
		return file.exists();
	}

	// ///////////////////////////////////////////////////////////////////

	public static boolean isFileEmpty(String filename) {
		File file = new File(filename);
		if (file.exists()) {
			return file.length() <= 0;
		}
		// A missing file counts as empty.
		return true;
	}

	// ///////////////////////////////////////////////////////////////////

	public static long getFileSize(String filename) {
		File file = new File(filename);
		return getFileSize(file);
	}
}
