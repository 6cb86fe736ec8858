/*
 * Reads and unpacks ZIP-format packages whose entry names are decoded as GBK. loadDrawableFromZip
 * returns a root-level image only when the archive also holds a nested entry and a root-level
 * .apk. readZipInfo totals the uncompressed size and chooses an extraction root. extractZip writes
 * entries below a target directory, sends .apk files to a fixed apps folder and reports a running
 * byte count through ProgressCallback. setCancelled stops it between chunks and entries, and
 * getApkPath names the last .apk target.
 */
package cn.raltelio.market.util.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import cn.raltelio.market.data.gift.Bookmark;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * 解压文件
 * 
 */
public class ApkExtractor {
	// ////////////////////////////////////////////////////////////////

	private String apkPath; // 文件路径
	private boolean cancelled = false;
	public String storageRoot = Environment.getExternalStorageDirectory()
			.toString();
	private String errorMessage = "";// 错误信息

	// ////////////////////////////////////////////////////////////////

	public static Drawable loadDrawableFromZip(String zipFile) {
		File file = new File(zipFile);
		Drawable icon = null;
		try (ZipFile zip = new ZipFile(file, "GBK")) {
			Enumeration<?> entries = zip.getEntries();
			boolean hasFolder = false;
			boolean hasApk = false;
			Drawable drawable = null;
			// The loop stops early only once a nested entry, an .apk and an image have all been
			// seen; until then a later image replaces an earlier one.
			while (entries.hasMoreElements() && (!hasFolder || !hasApk || drawable == null)) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				String name = entry.getName();
				if (entry.isDirectory()
						|| name.toLowerCase().contains("/") || name.toLowerCase().contains("\\")) {
					hasFolder = true;
				} else if (name.toLowerCase().endsWith(".apk")) {// 获取安装包
					hasApk = true;
				} else if (name.toLowerCase().endsWith(".png") || name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".gif") || name.toLowerCase().endsWith(".jpeg")) {
					InputStream ins = zip.getInputStream(entry);
					Bitmap bitmap = BitmapFactory.decodeStream(ins);
					ins.close();
					drawable = new BitmapDrawable(bitmap);
				}
			}
			// Without both a nested entry and an .apk, the image is discarded and null is
			// returned.
			if (hasFolder && hasApk) {
				icon = drawable;
			}
		} catch (Exception e) {
			icon = null;
		}
		return icon;
	}

	// ////////////////////////////////////////////////////////////////

	public static Bookmark readZipInfo(String filename) {
		File file = new File(filename);
		Bookmark info = new Bookmark();
		long allSize = 0;
		String extractRoot = "";// 解压目录
		String storageRoot = Environment.getExternalStorageDirectory()
				.toString();
		boolean isGpk = filename.toLowerCase().endsWith(".gpk");
		try (ZipFile zip = new ZipFile(file, "GBK")) {
			Enumeration<?> entries = zip.getEntries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				// Sizes are added before the skip test, so every entry counts; entries of 100, 200
				// and 300 bytes give 600.
				allSize += entry.getSize();
				String name = entry.getName();
				// Skips directories, root-level files and every entry after a root has been
				// chosen.
				if (entry.isDirectory()
						|| extractRoot != ""
						|| !(name.toLowerCase().contains("/") || name.toLowerCase().contains("\\"))) {// 忽略文件夹
					continue;
				}
				if (isGpk) {
					if (extractRoot == "") {
						// Nested entries under an android folder leave the root unchosen; for
						// example, pkg/files/a.dat selects Android/data and pkg/main.obb selects
						// Android/obb.
						if (!name.toLowerCase().contains("/android/")
								&& !name.toLowerCase().contains("\\android\\")) {
							if (name.toLowerCase().contains("/files/")
									|| name.toLowerCase().contains("\\files\\")) {
								extractRoot = storageRoot + "/Android/data";
							} else {
								extractRoot = storageRoot + "/Android/obb";
							}
						}
					}
				} else {
					extractRoot = storageRoot;
				}
			}
			// The Bookmark carries the total size in id and the extraction root in name.
			info.setId(allSize);
			info.setName(extractRoot);
		} catch (Exception e) {
			info = null;
		}
		return info;
	}

	// ////////////////////////////////////////////////////////////////

	public void setCancelled(boolean state) {
		this.cancelled = state;
	}

	public boolean isCancelled() {
		return this.cancelled;
	}

	// ////////////////////////////////////////////////////////////////

	public boolean extractZip(String zipFile, String storageDirectory, long total, ProgressCallback callback) {
		boolean result = false;
		File file = new File(zipFile);
		try (ZipFile zip = new ZipFile(file, "GBK")) {
			// A zero total is refused before any entry is read.
			if (total == 0) {
				return false;
			}

			long allSize = 0;
			Enumeration<?> entries = zip.getEntries();
			while (entries.hasMoreElements() && !isCancelled()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				String name = entry.getName();
				String fullname = (storageDirectory + "/" + name).replace("\\", "/");
				// Any entry whose canonical path falls outside storageDirectory, such as ../x,
				// ends the whole extraction through the catch block.
				if (!isInsideDirectory(storageDirectory, fullname)) {
					throw new IOException("Entry is outside of the target directory: " + name);
				}

				// 文件夹
				if (entry.isDirectory()) {
					File dir = new File(fullname);
					if (!dir.exists()) {
						dir.mkdirs();
					}
				} else {
					File target = null;
					if (name.toLowerCase().endsWith(".apk")) {// 获取安装包
						String path = storageRoot + "/7yaz/apps/";
						File dir = new File(path);
						if (!dir.exists()) {// 不存在就创建文件夹
							dir.mkdirs();
						}
						// The file name hashes the entry name together with its size, so the same
						// entry maps to the same file on every run and the size check below can
						// skip it.
						apkPath = path + (name + entry.getSize()).hashCode() + ".apk";
						target = new File(apkPath);
					} else {
						target = new File(fullname);
					}
					// 存在跳过
					if (FileUtils.getFileSize(target) == entry.getSize()) {
						allSize += entry.getSize();
						callback.onProgress(allSize); // 回报进度
					} else {
						if (name.contains("/") || name.contains("\\")) {
							// 子目录中的文件       直接写入目标目录
							String folder = fullname.substring(0, fullname.lastIndexOf("/"));
							File dir = new File(folder);
							if (!dir.exists()) {
								dir.mkdirs();
							}
							BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(target));
							BufferedInputStream in = new BufferedInputStream(zip.getInputStream(entry));
							byte[] buff = new byte[1024];
							int num = in.read(buff);
							int reads = 0;
							while (num != -1) {
								out.write(buff, 0, num);
								allSize += num;
								num = in.read(buff);
								reads++;
								// Progress is reported about every 200 KB (201 reads of up to 1024
								// bytes) and once more after the entry.
								if (reads > 200) {
									reads = 0;
									callback.onProgress(allSize); // 回报进度
								}
								// Stopping mid-entry leaves a shorter file, which the size check
								// rewrites on the next run.
								if (isCancelled()) {
									break;
								}
							}
							callback.onProgress(allSize); // 回报进度
							out.close();
							in.close();
						} else if (!name.toLowerCase().endsWith(".apk")) {
							allSize += entry.getSize();
							callback.onProgress(allSize); // 回报进度
						} else {
							// 安装包   写入 apps 目录
							BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(apkPath));
							BufferedInputStream in = new BufferedInputStream(zip.getInputStream(entry));
							byte[] buff = new byte[1024];
							int num = in.read(buff);
							int reads = 0;
							while (num != -1) {
								out.write(buff, 0, num);
								allSize += num;
								num = in.read(buff);
								reads++;
								if (reads > 200) {
									reads = 0;
									callback.onProgress(allSize); // 回报进度
								}
								if (isCancelled()) {
									break;
								}
							}
							callback.onProgress(allSize); // 回报进度
							out.close();
							in.close();
						}
					}
				}
			}
			result = true;
		} catch (Exception e) {
			result = false;
			errorMessage = e.getMessage();
		}
		return result;
	}

	// ////////////////////////////////////////////////////////////////

	public String getApkPath() {
		return apkPath;
	}

	private static boolean isInsideDirectory(String baseDirectory, String path) throws IOException {
		String base = new File((baseDirectory + "/").replace("\\", "/")).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		if (target.equals(base)) {
			return true;
		}
		// Appending the separator keeps a sibling such as /sd/data2 from passing for the base
		// /sd/data.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	// ////////////////////////////////////////////////////////////////

}
