/*
 * Reads and writes single settings in the SharedPreferences from the inherited getPreferences, one
 * key per static method. Each setter opens an editor, puts one value and calls commit(), which
 * writes synchronously; its boolean result is ignored. Each getter supplies its own default, so a
 * key never written reads as that default. Most switches default to true, while no-image, silent
 * install, never-open-silent and APK deletion default to false.
 */
package cn.raltelio.market.helper;

import android.content.Context;
import android.content.SharedPreferences;

import cn.raltelio.market.util.broadcast.PreferenceHelper;
import cn.raltelio.market.util.text.TimeFormatter;

/**
 * 应用首选项
 */
public class AppPreferences extends PreferenceHelper{
	
	/**
	 * 获取用户ID
	 */
	public static String getUserId(Context context){
		// Defaults to an empty string; addApp sends this value with the download-start request.
		return getPreferences(context).getString("user_id", "");
	}
	
	/**
	 * 设置外SD卡路径
	 */
	public static void setSdsPath(Context context, int sds){
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putInt("sds_path", sds);
		editor.commit();
	}
	
	/**
	 * 设置用户ID
	 */
	public static void setUserId(Context context, String userId){
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putString("user_id", userId);
		editor.commit();
	}
	
	/**
	 * 设置无图
	 */
	public static void setNoDisplayImage(Context context, boolean noDisplayImage){
		SharedPreferences.Editor editor = getPreferences(context).edit();
		// The key "ndisplay_image" must be spelled the same here and in isNoDisplayImage, or the
		// setting never reads back.
		editor.putBoolean("ndisplay_image", noDisplayImage);
		editor.commit();
	}
	
	/**
	 * 设置更新过滤
	 */
	public static void setAppUpdateFilter(Context context, String filters){
		SharedPreferences.Editor editor = getPreferences(context).edit();
		// Stored as one string. getUpdateIds checks package names against it with String.contains,
		// so any part of the text can match.
		editor.putString("app_update_filter", filters);
		editor.commit();
	}
	
	/**
	 * 设置下载失败重试
	 */
	public static void setDownloadRetry(Context context, boolean downloadRetry){
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putBoolean("download_retry", downloadRetry);
		editor.commit();
	}
	
	/**
	 * 获取无图
	 */
	public static boolean isNoDisplayImage(Context context){
		return getPreferences(context).getBoolean("ndisplay_image", false);
	}
	
	/**
	 * 设置首页广告
	 */
	public static void setHomeAd(Context context, String ad){
		SharedPreferences.Editor editor = getPreferences(context).edit();
		// Stored by AdTask with the task URL after a successful response.
		editor.putString("home_ad", ad);
		editor.commit();
	}
	
	/**
	 * 设置多任务下载
	 */
	public static void setDownloadMultTasks(Context context, boolean multTasks){
		SharedPreferences.Editor editor = getPreferences(context).edit();
		// The key "download_multasks" must match the spelling in isDownloadMultTasks.
		editor.putBoolean("download_multasks", multTasks);
		editor.commit();
	}
	
	/**
	 * 获取下载失败重试
	 */
	public static boolean isDownloadRetry(Context context){
		// Defaults to true, so retrying is on until the user turns it off.
		return getPreferences(context).getBoolean("download_retry", true);		
	}
	
	/**
	 * 设置首页应用
	 */
	public static void setHomeApp(Context context, String app){
		SharedPreferences.Editor editor = getPreferences(context).edit();
		// Stored by AppListTask only for mode 0 and page index 0 or 1.
		editor.putString("home_app", app);
		editor.commit();
	}
	
	/**
	 * 设置自动安装
	 */
	public static void setAutoInstall(Context context, boolean autoInstall){
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putBoolean("auto_install", autoInstall);
		editor.commit();
	}
	
	/**
	 * 获取多任务下载
	 */
	public static boolean isDownloadMultTasks(Context context){
		return getPreferences(context).getBoolean("download_multasks", true);
	}
	
	/**
	 * 设置静默安装
	 */
	public static void setJingmoInstall(Context context, boolean jingmoInstall){
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putBoolean("jingmo_install", jingmoInstall);
		editor.commit();
	}
	
	/**
	 * 获取自动安装
	 */
	public static boolean isAutoInstall(Context context){
		return getPreferences(context).getBoolean("auto_install", true);
	}
	
	/**
	 * 设置永不打开静默安装
	 */
	public static void setNeverOpenJingMo(Context context, boolean isnever){
		SharedPreferences.Editor editor = getPreferences(context).edit();
		// The key "NeverOpenJingMo" has a different case style from the other keys and must match
		// isNeverOpenJingMo exactly.
		editor.putBoolean("NeverOpenJingMo", isnever);
		editor.commit();
	}
	
	/**
	 * 获取是否是静默安装
	 */
	public static boolean isJingmoInstall(Context context){
		return getPreferences(context).getBoolean("jingmo_install", false);
	}
	
	/**
	 * 设置清缓存
	 */
	public static void setDelApk(Context context, boolean delApk){
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putBoolean("del_apk", delApk);
		editor.commit();
	}
	
	/**
	 * 获取是否永不打开静默安装
	 */
	public static boolean isNeverOpenJingMo(Context context){
		return getPreferences(context).getBoolean("NeverOpenJingMo", false);
	}
	
	/**
	 * 获取外SD卡路径
	 */
	public static int getSdsPath(Context context){
		// Reads 0 when never set.
		return getPreferences(context).getInt("sds_path", 0);
	}
	
	/**
	 * 设置检查更新
	 */
	public static void setAppUpdate(Context context, boolean appUpdate){
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putBoolean("app_update", appUpdate);
		editor.commit();
	}
	
	/**
	 * 设置新游推荐
	 */
	public static void setNewGame(Context context, boolean newGame){
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putBoolean("new_game", newGame);
		editor.commit();
	}
	
	/**
	 * 获取清缓存
	 */
	public static boolean isDelApk(Context context){
		return getPreferences(context).getBoolean("del_apk", false);
	}
	
	/**
	 * 设置防杀
	 */
	public static void setAntiKill(Context context, boolean antiKill){
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putBoolean("anti_kill", antiKill);
		editor.commit();
	}
	
	/**
	 * 获取检查更新
	 */
	public static boolean isAppUpdate(Context context){
		return getPreferences(context).getBoolean("app_update", true);
	}
	
	/**
	 * 获取忽略更新
	 */
	public static String getAppUpdateFilter(Context context){
		// The default is a single package name; setAppUpdateFilter replaces the whole string
		// rather than adding to it.
		return getPreferences(context).getString("app_update_filter", "com.tencent.mobileqq");
	}
	
	/**
	 * 设置开机启动
	 */
	public static void setBoot(Context context, boolean boot){
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putBoolean("boot", boot);
		editor.commit();
	}
	
	/**
	 * 获取新游推荐
	 */
	public static boolean isNewGame(Context context){
		return getPreferences(context).getBoolean("new_game", true);
	}
	
	/**
	 * 获取广告
	 */
	public static String getHomeAd(Context context){
		return getPreferences(context).getString("home_ad", "");
	}
	
	/**
	 * 获取首页应用
	 */
	public static String getHomeApp(Context context){
		return getPreferences(context).getString("home_app", "");
	}
	
	/**
	 * 获取新游时间
	 */
	public static String getNewGameTime(Context context){
		// With nothing saved yet, the default is the current time, so the first read returns "now"
		// instead of an empty value.
		return getPreferences(context).getString("new_game_time", 
				TimeFormatter.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm"));
	}
	
	/**
	 * 保存新游时间
	 */
	public static void saveNewGameTime(Context context){
		SharedPreferences.Editor editor = getPreferences(context).edit();
		// Minute precision only: two saves in the same minute store the same text.
		editor.putString("new_game_time", 
				TimeFormatter.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm"));
		editor.commit();
	}
	
	/**
	 * 获取检查更新时间
	 */
	public static long getLastCheckUpdate(Context context){
		// Defaults to 0, the epoch, so a device that never checked looks as if its last check was
		// long ago.
		return getPreferences(context).getLong("last_check_update", 0);
	}
	
	/**
	 * 保存检查更新时间
	 */
	public static void saveLastCheckUpdate(Context context){
		SharedPreferences.Editor editor = getPreferences(context).edit();
		// Stores epoch milliseconds, the same unit getLastCheckUpdate returns.
		editor.putLong("last_check_update", System.currentTimeMillis());
		editor.commit();
	}
	
	/**
	 *获取防杀护盾
	 */
	public static boolean isAntiKill(Context context){
		return getPreferences(context).getBoolean("anti_kill", true);
	}
	
	/**
	 * 获取开机启动
	 */
	public static boolean isBoot(Context context){
		return getPreferences(context).getBoolean("boot", true);
	}
}
