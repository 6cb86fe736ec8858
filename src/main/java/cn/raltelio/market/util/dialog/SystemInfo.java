/*
 * Reads facts about this app, the device and its running processes, and chooses storage paths.
 * getCachePath picks among external volumes by an index kept in AppPreferences, resets that index
 * when it no longer fits, and falls back to primary external storage or the internal cache
 * directory. Version lookups return 0 or an empty string when this package's info cannot be found.
 */
package cn.raltelio.market.util.dialog;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.util.List;

import cn.raltelio.market.helper.AppPreferences;

/**
 * 系统信息
 */
public class SystemInfo {
	public static int getAppVersionCode(Context context) {
		int version = 0;
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			version = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

    // 获取当前应用的versionName
    public static String getAppVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean isServiceRunning(Context context, String name) {
        boolean isRunning = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; a match needs the exact full class
        // name.
        List<ActivityManager.RunningServiceInfo> runningServiceInfos = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServiceInfos) {
            if (runningServiceInfo.service.getClassName().equals(name)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    public static boolean isAppInForeground(Context context) {
        boolean isForeground = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = manager.getRunningAppProcesses();
        // Only the process named exactly after this package counts, so other processes of the app,
        // such as those with a colon suffix, are ignored; not finding it returns false.
        for (ActivityManager.RunningAppProcessInfo appProcessInfo : runningAppProcessInfos) {
            if (appProcessInfo.processName.equals(context.getPackageName())) {
                isForeground = appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                break;
            }
        }
        return isForeground;
    }
    
    /**
     * Maps an API level to a version string by comparing it with each Build.VERSION_CODES constant
     * in turn. Example: 23 (M) gives 6.0; a level with no branch, such as 26, keeps the default
     * label.
     */
    public static String getAndroidVersionName(int code) {
    	 String versionName = "通用";
         if (code == Build.VERSION_CODES.BASE) {
             versionName = "1.0";
         } else if (code == Build.VERSION_CODES.BASE_1_1) {
             versionName = "1.1";
         } else if (code == Build.VERSION_CODES.CUPCAKE) {
             versionName = "1.5";
         } else if (code == Build.VERSION_CODES.DONUT) {
             versionName = "1.6";
         } else if (code == Build.VERSION_CODES.ECLAIR) {
             versionName = "2.0";
         } else if (code == Build.VERSION_CODES.ECLAIR_0_1) {
             versionName = "2.0.1";
         } else if (code == Build.VERSION_CODES.ECLAIR_MR1) {
             versionName = "2.1";
         } else if (code == Build.VERSION_CODES.FROYO) {
             versionName = "2.2";
         } else if (code == Build.VERSION_CODES.GINGERBREAD) {
             versionName = "2.3";
         } else if (code == Build.VERSION_CODES.GINGERBREAD_MR1) {
             versionName = "2.3.3";
         } else if (code == Build.VERSION_CODES.HONEYCOMB) {
             versionName = "3.0";
         } else if (code == Build.VERSION_CODES.HONEYCOMB_MR1) {
             versionName = "3.1";
         } else if (code == Build.VERSION_CODES.HONEYCOMB_MR2) {
             versionName = "3.2";
         } else if (code == Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
             versionName = "4.0";
         } else if (code == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
             versionName = "4.0.3";
         } else if (code == Build.VERSION_CODES.JELLY_BEAN) {
             versionName = "4.1";
         } else if (code == Build.VERSION_CODES.JELLY_BEAN_MR1) {
             versionName = "4.2";
         } else if (code == Build.VERSION_CODES.JELLY_BEAN_MR2) {
             versionName = "4.3";
         } else if (code == Build.VERSION_CODES.KITKAT) {
             versionName = "4.4";
         } else if (code == Build.VERSION_CODES.KITKAT_WATCH) {
             versionName = "4.4W";
         } else if (code == Build.VERSION_CODES.LOLLIPOP) {
             versionName = "5.0";
         } else if (code == Build.VERSION_CODES.LOLLIPOP_MR1) {
             versionName = "5.1";
         } else if (code == Build.VERSION_CODES.M) {
             versionName = "6.0";
         } else if (code == Build.VERSION_CODES.N) {
             versionName = "7.0";
         } else if (code == Build.VERSION_CODES.N_MR1) {
             versionName = "7.1.1";
         }
         
         return versionName;
	}
	
	/**
	 * 获取储存根路径
	 */
	public static String getStorageRootPath(Context context) {
		// Uses primary external storage when DeviceUtils reports it mounted, otherwise the app's
		// internal cache directory.
		if (DeviceUtils.isExternalStorageMounted()) {
			// Concatenating with "" turns the File into its path string.
			return Environment.getExternalStorageDirectory() + "";
		} else {
			return context.getCacheDir() + "";
		}
	}
	
	public static String getCachePath(Context context) {
		String cachePath = "";
		
		if (DeviceUtils.isExternalStorageMounted()) {
			// storagePathId is an index into the volume list returned by
			// DeviceUtils.getExternalVolumePaths.
			int storagePathId = AppPreferences.getSdsPath(context);
			try {
				String[] storagePaths = DeviceUtils.getExternalVolumePaths(context);
				// An index past the end is reset to 0 in preferences so later calls stop landing
				// here. Example: two volumes and a saved index of 2 give 2 >= 2, so the path
				// becomes primary external storage.
				if (storagePathId >= storagePaths.length) {
					AppPreferences.setSdsPath(context, 0);
					cachePath = Environment.getExternalStorageDirectory() + "";
				} else {
					cachePath = storagePaths[storagePathId];
				}
			} catch (Exception e) {
				// Any failure while listing volumes, including a negative index, falls back to
				// primary external storage without touching the preference.
				cachePath = Environment.getExternalStorageDirectory() + "";
			}
		} else {
			// Without mounted external storage the internal cache directory is used, so
			// AppActionHelper's apk and data paths then sit under it too.
			cachePath = context.getCacheDir() + "";
		}
		
		return cachePath;
	}
}
