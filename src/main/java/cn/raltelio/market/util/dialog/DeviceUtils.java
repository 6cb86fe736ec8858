/*
 * Reads device state for the rest of the app: installed packages and their versions through
 * PackageManager, connectivity through ConnectivityManager, mounted volumes and free or total
 * space through StatFs, and the clipboard. Every method is a stateless static query against the
 * given Context's system services. getAvailableExternalSize measures whatever directory
 * SystemInfo.getCachePath returns at that moment. getExternalVolumePaths fixes the index order
 * that the sds_path setting refers to.
 */
package cn.raltelio.market.util.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.raltelio.market.data.gift.AppInfo;

/**
 * 设备信息（已安装应用、网络、存储、剪贴板）
 */
public class DeviceUtils {
	/**
	 * 指定包的versionCode，未安装返回-1
	 */
	public static int getAppVersionCode(Context context, String packageName) {
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which becomes -1; flags 0 asks for no extra details.
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/**
	 * 指定包的versionName，未安装返回""
	 */
	public static String getAppVersionName(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 用户安装的（非系统）应用，大小以KB计
	 */
	public static List<AppInfo> getInstalledApps(Context context) {
		List<AppInfo> apps = new ArrayList<AppInfo>();
		PackageManager pm = context.getPackageManager();
		for (PackageInfo info : pm.getInstalledPackages(0)) {
			ApplicationInfo ai = info.applicationInfo;
			// Packages with FLAG_SYSTEM set are left out; updated system apps keep that flag, so
			// they are dropped too.
			if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				continue;
			}
			AppInfo app = new AppInfo();
			app.setPackageName(info.packageName);
			app.setVersionCode(info.versionCode);
			app.setTitle(ai.loadLabel(pm).toString());
			app.setRemark(info.versionName);
			// Measures only the base APK at sourceDir and truncates by integer division: 5,000,000
			// bytes gives 4882 KB.
			app.setSize(new File(ai.sourceDir).length() / 1024);
			app.setIconDrawable(ai.loadIcon(pm));
			apps.add(app);
		}
		return apps;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, so that case reads
		// as unavailable.
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only TYPE_WIFI counts; a connected mobile or other network gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 已挂载的存储卷根路径，主存储在前（下标即设置中的sds_path）
	 */
	public static String[] getExternalVolumePaths(Context context) {
		List<String> paths = new ArrayList<String>();
		// The primary path is added first whatever its state, so index 0 always means primary
		// storage; the loop skips the primary volume so it is not listed twice, and adds others
		// only when mounted.
		paths.add(Environment.getExternalStorageDirectory().getPath());
		StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		for (StorageVolume volume : sm.getStorageVolumes()) {
			if (!volume.isPrimary() && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
				paths.add(volume.getDirectory().getPath());
			}
		}
		return paths.toArray(new String[paths.size()]);
	}

	/**
	 * 当前下载存储位置（SystemInfo.getCachePath）的可用字节数
	 */
	public static long getAvailableExternalSize(Context context) {
		return new StatFs(SystemInfo.getCachePath(context)).getAvailableBytes();
	}

	/**
	 * 内部存储（/data）的可用字节数
	 */
	public static long getAvailableRootSize() {
		return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
	}

	/**
	 * 主外部存储的总字节数
	 */
	public static long getTotalExternalSize() {
		return new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes();
	}

	public static void copyToClipboard(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip carries a null label; only the plain text matters.
		cm.setPrimaryClip(ClipData.newPlainText(null, text));
	}
}
