/*
 * Browses external storage for folders and game archives (.zip, .dpk, .gazip, .xapk, .gpk) and
 * starts InstallActivity for a tapped archive. When more than one storage volume is found, the
 * first screen lists the volumes to choose from; otherwise it opens primary external storage. Each
 * listing is built on a worker thread into fileItems and handed to the adapter when handler
 * message 0 runs on the main thread; the idle flag allows only one listing at a time. A tapped
 * archive is read on another thread, and its unpacked size is checked against freeSpace before
 * install starts. The ".." row at the top of a listing drives both tap and back-key navigation
 * upward.
 */
package cn.raltelio.market.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.raltelio.market.R;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.data.gift.Bookmark;
import cn.raltelio.market.ui.adapter.FileExplorerAdapter;
import cn.raltelio.market.util.dialog.DeviceUtils;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.common.ApkExtractor;
import cn.raltelio.market.util.common.FileUtils;
import cn.raltelio.market.util.ui.activity.BaseActivity;
import cn.raltelio.market.util.ui.widget.PullToRefreshBaseView;
import cn.raltelio.market.util.ui.widget.PullToRefreshListView;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileExplorer extends BaseActivity {

	private ListView fileListView;//文件列表
	/**
	 * Rows for the adapter, each a map with keys icon, FileName, FileInfo and FilePath; each
	 * loadFileList call starts a new list.
	 */
	private List<Map<String, Object>> fileItems;
	/**
	 * Scratch map that each step of a listing reuses while it builds one row.
	 */
	private HashMap<String, Object> currentItem;//当前的Item
	private FileExplorerAdapter fileAdapter;
	private PullToRefreshListView refreshListView;
	/**
	 * Starts in the chooser state. When only one volume is reported, loadFileList replaces it
	 * with the primary external storage path.
	 */
	private String currentPath = "SdCardSelect";
	/**
	 * The volume root picked from the chooser. A listing of this path gets a ".." row that leads
	 * back to the chooser instead of to the parent folder.
	 */
	private String rootPath = "";
	/**
	 * true means no listing is running. loadFileList clears it and handler message 0 sets it
	 * again, so refresh requests and row taps made during a listing are ignored.
	 */
	private boolean idle = true;
	/**
	 * Icons read from archives, keyed by file path and kept for the life of the activity, so later
	 * listings need not open again the archives that gave an icon.
	 */
	private HashMap<String, Drawable> iconCache = new HashMap<String, Drawable>();
	private Drawable folderIcon = null;
	/**
	 * Bytes free on external storage, read once in initViews and compared with an archive's
	 * unpacked size before install.
	 */
	long freeSpace = 0;
	private long lastBackPressTime;
	/**
	 * Volume roots; more than one entry turns on the chooser.
	 */
	private String[] storagePaths = null;
	
	/**
	 * 初始化控件
	 */
	private void initViews() {
		refreshListView = (PullToRefreshListView) findViewById(R.id.p2rlv);
		refreshListView.setOnRefreshListener(refreshListener);
		TextView tvSdCardInfo = (TextView) findViewById(R.id.SdCardInfo);
		long totalSize = DeviceUtils.getTotalExternalSize();
		freeSpace = DeviceUtils.getAvailableExternalSize(this);
		// Used space is derived as total minus free, e.g. 32 GB total and 12 GB free shows 20 GB
		// used.
		tvSdCardInfo.setText("内存卡:总大小 "+FileUtils.formatSize(totalSize)+" 已用 "+FileUtils.formatSize(totalSize-freeSpace)+" 可用 "+FileUtils.formatSize(freeSpace));
		findViewById(R.id.btn_back).setOnClickListener(backClickListener);
		fileListView = (ListView) refreshListView.getRefreshableView();
		fileListView.setOnItemClickListener(itemClickListener);
		fileAdapter = new FileExplorerAdapter(activity);
		fileListView.setAdapter(fileAdapter);
		try {
			storagePaths = DeviceUtils.getExternalVolumePaths(this);
		} catch (Exception e) {
			// Without a volume list the listing starts at primary external storage.
			storagePaths = new String[0];
		}
		promptSilentInstall();
	}
	
	/**
	 * 未开启静默安装时提示开启
	 */
	private void promptSilentInstall() {
		// Shown only while both preferences are false. "不再提醒" sets the never-remind flag, so the
		// prompt stops; "马上开启" only opens settings, so the prompt returns next time unless silent
		// install gets turned on there.
		if( !AppPreferences.isJingmoInstall(this) && !AppPreferences.isNeverOpenJingMo(this) ){
			MessageUtil.showDialogWithButtons(this, "温馨提示", "开启静默安装可以快速无提示安装游戏(需要root)", "马上开启", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(FileExplorer.this, SettingActivity.class);
					startActivity(intent);
				}
			}, "不再提醒", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					AppPreferences.setNeverOpenJingMo(FileExplorer.this, true);
				}
			});
		}
		
	}

	/**
	 * Accepts directories and the five archive extensions, case-insensitive: "Game.XAPK" passes,
	 * "game.apk" does not.
	 */
	FileFilter fileFilter = new FileFilter() {
		public boolean accept(File file) {
			String tmp = file.getPath();
			return (file.isDirectory() || tmp.toLowerCase().endsWith(".zip") || tmp.toLowerCase().endsWith(".dpk") || tmp.toLowerCase().endsWith(".gazip") || tmp.toLowerCase().endsWith(".xapk") || tmp.toLowerCase().endsWith(".gpk"));
		}
	};

	/**
	 * 列表项点击
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// While a listing runs, fileItems is the list being built, not the one shown.
			if (!idle) {
				return;
			}
			// In the chooser state every row is a volume root, so the tapped path also becomes
			// rootPath.
			if (currentPath == "SdCardSelect") {
				rootPath = (String) fileItems.get(position).get("FilePath");
			} 

			currentPath = (String) fileItems.get(position).get("FilePath");
			File file = new File(currentPath);
			// The ".." row back to the chooser has FilePath "SdCardSelect", which is not a real
			// directory, so it is tested apart from isDirectory.
			if (file.isDirectory() || currentPath == "SdCardSelect") {
				loadFileList();
			} else {
				showLoading();
				new Thread() {
					public void run() {
						// The Bookmark's id is used as the unpacked size (checked against
						// freeSpace and sent as unZipSize), and its name as the export path.
						Bookmark zipInfo = ApkExtractor.readZipInfo(currentPath);
						if (freeSpace < zipInfo.getId()) {
							// Message 1 hides the loading view and shows the no-space toast;
							// message 2 only hides it once install has started.
							handler.sendEmptyMessage(1);
						} else {
							Intent intent = new Intent(FileExplorer.this, InstallActivity.class);
							intent.putExtra("ImportFilePath", currentPath);
							intent.putExtra("ExportPath", zipInfo.getName());
							intent.putExtra("unZipSize", zipInfo.getId());
							startActivity(intent);
							handler.sendEmptyMessage(2);
						}
					}
				}.start();
			}
		}
	};

	/**
	 * 点击事件
	 */
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 下拉更新监听
	 */
	private PullToRefreshBaseView.OnRefreshListener refreshListener = new PullToRefreshBaseView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			loadFileList();
		}
	};

	@SuppressWarnings("unchecked")
	private void loadFileList() {
		if (idle) {
			idle = false;
			refreshListView.setRefreshingInternal(true);
			fileItems = new ArrayList<Map<String, Object>>();
			// The folder icon is loaded again on each listing and shared by every folder row and
			// ".." row in it.
			folderIcon = getResources().getDrawable(R.drawable.fileselect_folder);

			if (currentPath == "SdCardSelect") {
				// The chooser is built at once on the main thread, with no worker. Paths
				// containing "usbotg" are skipped, but names keep the index: paths [a, x/usbotg,
				// b] give "内存卡1" and "内存卡3".
				if (storagePaths.length > 1) {
					for (int i = 0; i < storagePaths.length; i++) {
						if (storagePaths[i].contains("usbotg")) {
							continue;
						}
						currentItem = new HashMap<String, Object>();
						currentItem.put("icon", getResources().getDrawable(R.drawable.fileselect_sdcard));
						currentItem.put("FileName", "内存卡" + (i + 1));
						currentItem.put("FileInfo", storagePaths[i]);
						currentItem.put("FilePath", storagePaths[i]);
						fileItems.add(currentItem);
					}
					fileAdapter.setFiles(fileItems);
					refreshListView.onRefreshComplete();
					idle = true;
					return;
				} else {
					// With one volume or none, the chooser is skipped and the listing opens
					// primary external storage.
					currentPath = Environment.getExternalStorageDirectory().toString();
				}
			}

			new Thread() {
				public void run() {
					// The worker fills fileItems with folders and archiveItems with archives, then
					// posts message 0 so the UI thread shows them.
					File file = new File(currentPath);
					SimpleDateFormat sdf = null;
					List<Map<String, Object>> archiveItems = new ArrayList<Map<String, Object>>();
					// listFiles returns null for a path it cannot list. Then no rows are added,
					// and message 0 still shows the empty list.
					File[] files = file.listFiles(fileFilter);
					if (files != null) {
						for (int i = 0; i < files.length; i++) {
							currentItem = new HashMap<String, Object>();
							Date lastModDate = new Date(files[i].lastModified());
							sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
							String fileModTime = sdf.format(lastModDate);
							if (files[i].isDirectory()) {// 显示文件夹
								File[] subFiles;
								// A folder is listed only if its name does not start with "." and
								// it holds at least one entry the filter accepts, one level down:
								// a folder holding only .apk files is hidden.
								if (!files[i].getName().startsWith(".") && (subFiles = files[i].listFiles(fileFilter)) != null && subFiles.length != 0) {
									currentItem.put("icon", folderIcon);
									currentItem.put("FileName", files[i].getName());
									currentItem.put("FileInfo", fileModTime);
									currentItem.put("FilePath", files[i].getPath());
									fileItems.add(currentItem);
								}
							} else {// 显示文件
								Drawable icon = iconCache.get(files[i].getPath());
								if (icon == null) {
									icon = ApkExtractor.loadDrawableFromZip(files[i].getPath());
									iconCache.put(files[i].getPath(), icon);
								}
								// Archives from which no icon could be read are left out of the
								// list.
								if (icon != null) {
									currentItem.put("icon", icon);
									fileModTime += " " + FileUtils.formatSize(FileUtils.getFileSize(files[i]));
									currentItem.put("FileName", files[i].getName());
									currentItem.put("FileInfo", fileModTime);
									currentItem.put("FilePath", files[i].getPath());
									archiveItems.add(currentItem);
								}
							}
						}
						// Only the folders are sorted by case-insensitive name; archives keep the
						// order listFiles gave.
						if (!fileItems.isEmpty()) {
							Collections.sort(fileItems, new Comparator<Map<String, Object>>() {
								public int compare(Map<String, Object> file1, Map<String, Object> file2) {
									String fileName1 = (String) file1.get("FileName");
									String fileName2 = (String) file2.get("FileName");
									return fileName1.toLowerCase().compareTo(fileName2.toLowerCase());
								}
							});
						}
						// Archives go above the folders.
						fileItems.addAll(0, archiveItems);
						// The ".." row leads to the chooser at a volume root when several volumes
						// exist. Elsewhere it leads to the parent, except at primary storage root
						// or at the filesystem root, which get no ".." row.
						if (currentPath.equals(rootPath) && storagePaths.length > 1) {
							currentItem = new HashMap<String, Object>();
							currentItem.put("icon", folderIcon);
							currentItem.put("FileName", "..");
							currentItem.put("FileInfo", "返回上级");
							currentItem.put("FilePath", "SdCardSelect");
							fileItems.add(0, currentItem);
						} else if (file.getParent() != null && !currentPath.equals(Environment.getExternalStorageDirectory().toString())) {
							currentItem = new HashMap<String, Object>();
							currentItem.put("icon", folderIcon);
							currentItem.put("FileName", "..");
							currentItem.put("FileInfo", "返回上级");
							currentItem.put("FilePath", file.getParent());
							fileItems.add(0, currentItem);
						}
					}
					handler.sendEmptyMessage(0);
				}
			}.start();
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				hideLoading();
				// Runs on the main thread, where the Handler was created, so adapter and flag
				// updates happen there.
				fileAdapter.setFiles(fileItems);
				refreshListView.onRefreshComplete();
				idle = true;
				break;
			case 1:
				hideLoading();
				MessageUtil.showToast(FileExplorer.this, "您没有可用的解压空间，请清理空间后重试");
				break;
			case 2:
				hideLoading();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_explorer);
		initViews();
		loadFileList();
	};

	protected void onDestroy() {
		super.onDestroy();
		// Drops pending results so none touch views after the activity is gone.
		handler.removeMessages(0);
		handler.removeMessages(1);
		handler.removeMessages(2);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (fileItems != null) {
				// Back follows the ".." row's FilePath, the same as tapping it. Without that row
				// it falls to the double-press exit. While fileItems is still null, the key is
				// consumed and does nothing.
				if (!fileItems.isEmpty() && fileItems.get(0).get("FileName") == "..") {
					currentPath = (String) fileItems.get(0).get("FilePath");
					loadFileList();
				} else {
					this.onBackPressed();
				}
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onBackPressed() {
		// Two presses within 2000 ms exit. With presses at 0 ms and 1500 ms, the first shows the
		// toast and the second finishes; a press at 2500 ms would show the toast again.
		if (System.currentTimeMillis() - lastBackPressTime > 2000) {
			lastBackPressTime = System.currentTimeMillis();
			MessageUtil.showToast(this, "再按一次返回退出应用");
		} else {
			super.onBackPressed();
		}
	}
}
