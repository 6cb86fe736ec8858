/*
 * Keeps a single process-wide AppManager holding the download records plus the update, ignored and
 * installing app lists, behind static methods that all lock on the class. The first getInstance
 * call loads the records from DownloadDao. addApp tells the server, logs an analytics event,
 * stores the record in memory and in the database, and enqueues it. removeCompletedApps undoes the
 * memory, file and database parts for checked records. Getters hand out the live lists, not
 * copies. setUpdateApps must run before setIgnoredApps, because setIgnoredApps reads sizes from
 * updateAppMap.
 */
package cn.raltelio.market.helper;

import android.content.Context;

import cn.raltelio.market.request.DownStartRequest;
import cn.raltelio.market.data.database.DownloadDao;
import cn.raltelio.market.data.gift.AppInfo;
import cn.raltelio.market.data.gift.AppOrder;
import cn.raltelio.market.data.gift.GiftInfo;
import cn.raltelio.market.util.common.FileUtils;
import cn.raltelio.market.util.dialog.SystemInfo;
import cn.raltelio.market.util.http.request.ApiResponse;
import cn.raltelio.market.util.http.request.RequestManager;
import cn.raltelio.market.util.http.request.RequestTask;
import cn.raltelio.market.util.download.task.DownloadDispatcher;
import cn.raltelio.market.util.text.StringUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用管理者
 */
public class AppManager {

	/**
	 * Download records; getApps and sortApps reorder this list in place by AppOrder's own
	 * ordering.
	 */
	private List<AppOrder> apps;
	/**
	 * Holds the same records as apps, keyed by the app id as a decimal string, for duplicate
	 * checks and getApp lookups.
	 */
	private Map<String, AppOrder> appMap;
	private List<AppInfo> updateApps;
	/**
	 * Keyed by ""+packageName, so a null package name becomes the key "null"; a later entry with
	 * the same package replaces the earlier one.
	 */
	private Map<String, AppInfo> updateAppMap;
	private List<AppInfo> ignoredApps; 
	private List<AppInfo> installingApps; 
	private List<GiftInfo> installedApps;
	private static AppManager instance;

	/**
	 * Only the context from the first getInstance call reaches here; later contexts are ignored.
	 */
	private AppManager(Context context){
		apps = new ArrayList<AppOrder>();
		appMap = new HashMap<String, AppOrder>();
		updateApps = new ArrayList<AppInfo>();
		updateAppMap = new HashMap<String, AppInfo>();
		ignoredApps = new ArrayList<AppInfo>();
		installingApps = new ArrayList<AppInfo>();
		installedApps = new ArrayList<GiftInfo>();
		
		List<AppOrder> loadApps = DownloadDao.queryAllDownloads(context);
		for(AppOrder app : loadApps){
			if(appMap.containsKey("" + app.getAppId())){
				// A repeated app id is skipped; later records are still added and queued.
				continue;
			}
			
			apps.add(app);
			appMap.put("" + app.getAppId(), app);
			
			// Records with status 0 are queued for download again at startup.
			if(app.getStatus() == 0){
				DownloadDispatcher.enqueue(context, app);
			}
		}
	}
	
	public static synchronized AppManager getInstance(Context context){
		if(instance == null){
			instance = new AppManager(context);
		}
		
		return instance;
	}
	
	/**
	 * 获取指定应用
	 */
	public static synchronized AppOrder getApp(Context context, long id){
		AppManager manager = getInstance(context);
		// Returns null when no record has this id.
		return manager.appMap.get(""+id);
	}
	
	/**
	 * 根据应用信息添加应用
	 */
	public static synchronized void addAppFromRecord(Context context, AppInfo appInfo){
		AppOrder appOrder = new AppOrder(); 
		appOrder.setAppId(appInfo.getAppId());
		appOrder.setIcon(appInfo.getIcon());
		// Title and version are joined with no separator: "Foo" and "1.2" give "Foo1.2".
		appOrder.setTitle(appInfo.getTitle()+appInfo.getVersion());
		appOrder.setSize(appInfo.getSize());
		// Keeps the text after the first '#', up to any second one: "a#b#c" becomes "b". The
		// AppInfo passed in is rewritten as well.
		if(appInfo.getFileLink().contains("#")){
			appInfo.setFileLink(appInfo.getFileLink().split("\\#")[1]);
		}
		if(appInfo.getFileData().contains("#")){
			appInfo.setFileData(appInfo.getFileData().split("\\#")[1]);
		}
		// Empty values are not copied, so the record keeps its own defaults.
		if(!StringUtils.isEmpty(appInfo.getFileLink())){
			appOrder.setFileLink(appInfo.getFileLink());
		}
		if(!StringUtils.isEmpty(appInfo.getFileData())){
			appOrder.setFileData(appInfo.getFileData());
		}
		appOrder.setDataSize(appInfo.getDataSize());
		appOrder.setCn(appInfo.getCn());
		appOrder.setClassId(appInfo.getClassId());
		appOrder.setVersionCode(appInfo.getVersionCode());
		appOrder.setClassId(appInfo.getClassId());
		appOrder.setPackageName(appInfo.getPackageName());
		appOrder.setTimestamp(System.currentTimeMillis());
		
		AppManager.addApp(context, appOrder);
	}
	
	/**
	 * 添加应用
	 */
	public static synchronized void addApp(Context context, AppOrder app){
		AppManager manager = getInstance(context);
		// A repeated id returns before any request, analytics event, database row or enqueue.
		if(manager.appMap.containsKey(""+app.getAppId())){
			return;
		}
		
		DownStartRequest request = new DownStartRequest(ApiResponse.class, app.getAppId(),
				app.getClassId(), AppPreferences.getUserId(context));
		RequestManager.startTask(context, request, new RequestTask());
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("AppId", ""+app.getAppId());
		map.put("Title", app.getTitle());
		MobclickAgent.onEvent(context, "downstart", map);
		
		// The record goes into memory, then the database, then the download queue, so appMap
		// already holds it when it is enqueued.
		manager.apps.add(app);
		manager.appMap.put(""+app.getAppId(), app);
		
		DownloadDao.insertDownload(context, app);
		DownloadDispatcher.enqueue(context, app);
	}
	
	/**
	 * 设置更新应用
	 */
	public static synchronized void setUpdateApps(Context context, List<AppInfo> updateApps){
		// Also empties ignoredApps and installingApps, so set those again after this call.
		clearAppLists(context);
		
		AppManager manager = getInstance(context);
		// Stores the caller's list itself, so a later clearAppLists empties that same list.
		manager.updateApps = updateApps;
		for(AppInfo app: manager.updateApps){
			manager.updateAppMap.put(""+app.getPackageName(), app);
		}
	}
	
	/**
	 * 设置所有应用状态
	 */
	public static synchronized void setAllChecked(Context context, boolean checked){
		AppManager manager = getInstance(context);
		for(AppOrder app : manager.apps){
			app.setChecked(checked);
		}
	}
	
	/**
	 * 获取所有应用
	 */
	public static synchronized List<AppOrder> getApps(Context context){
		AppManager manager = getInstance(context);
		AppManager.sortApps(context);
		return manager.apps;
	}
	
	/**
	 * 移除更新应用
	 */
	public static synchronized void removeUpdateApp(Context context, AppInfo app){
		AppManager manager = getInstance(context);
		manager.updateApps.remove(app);
		manager.updateAppMap.remove(""+app.getPackageName());
	}
	
	/**
	 * 设置忽略应用
	 */
	public static synchronized void setIgnoredApps(Context context, List<AppInfo> ignoredApps){
		AppManager manager = getInstance(context);
		manager.ignoredApps = ignoredApps;
		for(AppInfo app: manager.ignoredApps){
			// Each ignored package must already be a key in updateAppMap; a missing one makes get
			// return null and the call throw NullPointerException.
			app.setSize(manager.updateAppMap.get(app.getPackageName()).getSize());
		}
	}
	
	/**
	 * 统计选中的应用
	 */
	public static synchronized int countCheckedApps(Context context){
		AppManager manager = getInstance(context);
		int checkedCount = 0;
		for(AppOrder app : manager.apps){
			if(app.isChecked()){
				checkedCount++;
			}
		}
		
		return checkedCount;
	}
	
	/**
	 * 设置正在安装
	 */
	public static synchronized void setInstallingApps(Context context, List<AppInfo> installingApps){
		AppManager manager = getInstance(context);
		manager.installingApps = installingApps;
	}
	
	/**
	 * 统计状态为0或1的应用
	 */
	public static synchronized int countUnfinishedApps(Context context){
		AppManager manager = getInstance(context);
		int unfinishedCount = 0;
		for(AppOrder app : manager.apps){
			// Counts status 0 or 1.
			if(app.getStatus() == 0|| app.getStatus() == 1){
				unfinishedCount++;
			}
		}
		
		return unfinishedCount;
	}
	
	/**
	 * 移除已完成应用
	 */
	public static synchronized void removeCompletedApps(Context context){
		AppManager manager = getInstance(context);
		// After a removal the next record shifts into slot i, and the i-- below rechecks that
		// slot. Example: with [A, B], both checked, A is removed at 0, i becomes -1 and then 0,
		// and B is removed next.
		for(int i = 0; i < manager.apps.size(); i++){
			final AppOrder app = manager.apps.get(i);
			// Every app whose isChecked() is true is removed from memory, storage and the
			// database.
			if(app.isChecked()){
				manager.apps.remove(app);
				manager.appMap.remove(""+app.getAppId());
				
				app.setStatus(1);
				app.setZipCancelled(true);
				
				//删除下载文件
				String fileData = SystemInfo.getCachePath(context) + "/7yaz/apps/" + app.getFileLink().hashCode()+".apk";
				// The APK path is the cache path plus /7yaz/apps/, the fileLink hashCode and .apk;
				// when the link is empty, the fileData hashCode is used instead.
				if(StringUtils.isEmpty(app.getFileLink())){
					fileData = SystemInfo.getCachePath(context) + "/7yaz/apps/" + app.getFileData().hashCode()+".apk";
				}
				FileUtils.deletePath(fileData);
				
				// Data files sit under /7yaz/datas/, named by the fileData hashCode with no
				// extension.
				if(!StringUtils.isEmpty(app.getFileData())){
					fileData = SystemInfo.getCachePath(context) + "/7yaz/datas/" + app.getFileData().hashCode();
					FileUtils.deletePath(fileData);
				}

				DownloadDao.deleteDownload(context, app);
				i--;
			}
		}
	}
	
	/**
	 * 排序应用
	 */
	public static synchronized void sortApps(Context context){
		AppManager manager = getInstance(context);
		Collections.sort(manager.apps);
	}
	
	/**
	 * 获取更新应用
	 */
	public static synchronized List<AppInfo> getUpdateApps(Context context){
		AppManager manager = getInstance(context);
		return manager.updateApps;
	}
	
	/**
	 * 获取更新应用包名及版本号
	 */
	public static synchronized String getUpdateIds(Context context){
		AppManager manager = getInstance(context);
		String updateIds = "";
		for(AppInfo updateApp: manager.updateApps){
			// The filter is one string tested with contains, so a package is skipped whenever its
			// name appears anywhere inside it. The preference is read again for every app.
			if(!AppPreferences.getAppUpdateFilter(context).
					contains(updateApp.getPackageName())){
				// Two unfiltered updates, p1 at version 3 and p2 at version 5, build "p1,3|p2,5|".
				updateIds += updateApp.getPackageName() + "," + 
						updateApp.getVersionCode() + "|";
			}
		}
		
		if(!StringUtils.isEmpty(updateIds)){
			// Drops the trailing '|'; with no entries the result stays "".
			updateIds = updateIds.substring(0, updateIds.length()-1);
		}
		
		return updateIds;
	}
	
	/**
	 * 获取正在安装应用ID
	 */
	public static synchronized String getInstallingIds(Context context){
		AppManager manager = getInstance(context);
		String installingIds = "";
		for(AppInfo installing: manager.installingApps){
			// App ids 1001 and 1002 give "1001|1002" once the trailing bar is cut.
			installingIds += installing.getAppId() + "|";
		}
		
		if(!StringUtils.isEmpty(installingIds)){
			installingIds = installingIds.substring(0, installingIds.length()-1);
		}
		
		return installingIds;
	}
	
	/**
	 * 获取忽略应用
	 */
	public static synchronized List<AppInfo> getIgnoredApps(Context context){
		AppManager manager = getInstance(context);
		return manager.ignoredApps;
	}
	
	/**
	 * 获取正在安装应用
	 */
	public static synchronized List<AppInfo> getInstallingApps(Context context){
		AppManager manager = getInstance(context);
		return manager.installingApps;
	}
	
	/**
	 * 清空应用列表
	 */
	private static synchronized void clearAppLists(Context context){
		AppManager manager = getInstance(context);
		// Clears in place, so lists handed in earlier or returned by getters are emptied too.
		// Passing getUpdateApps' result back to setUpdateApps would store an empty list.
		manager.updateApps.clear();
		manager.updateAppMap.clear();
		manager.ignoredApps.clear();
		manager.installingApps.clear();
	}
}
