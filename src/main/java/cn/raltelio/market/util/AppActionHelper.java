/*
 * Decides what an app's action button does, and what it says, from two inputs: the saved download
 * order for the app id and the version code installed on the device. performAppAction and
 * getAppActionText walk the same states in the same order, so the label matches the state a tap
 * acts on: launch, download, pause, resume, cancel unpacking, re-download, unpack or install. New
 * downloads go through checkSdkAndStart, which warns when the app needs a newer Android than the
 * device runs.
 */
package cn.raltelio.market.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import cn.raltelio.market.R;
import cn.raltelio.market.data.database.DownloadDao;
import cn.raltelio.market.data.gift.AppInfo;
import cn.raltelio.market.data.gift.AppOrder;
import cn.raltelio.market.helper.AppManager;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.service.MessageService;
import cn.raltelio.market.ui.activity.DTCheckActivity;
import cn.raltelio.market.ui.activity.DownloadActivity;
import cn.raltelio.market.util.broadcast.BroadcastReceiverHelper;
import cn.raltelio.market.util.broadcast.DataPackageManager;
import cn.raltelio.market.util.common.FileUtils;
import cn.raltelio.market.util.dialog.DeviceUtils;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.dialog.SystemInfo;
import cn.raltelio.market.util.download.task.DownloadDispatcher;
import cn.raltelio.market.util.text.StringUtils;

import java.text.DecimalFormat;

public class AppActionHelper {
    /**
     * Action for one tap. With no order: launch if the installed version matches, else start a
     * download. Otherwise status 0 pauses (set to 1), status 1 resumes (set to 0 and enqueue),
     * and any other value goes on to unpack or install.
     */
    public static void performAppAction(Context context, final AppInfo appInfo) {
        // A null order means the app has no saved download, so the tap either launches it or
        // starts a new download.
        AppOrder order = AppManager.getApp(context, appInfo.getAppId());
        // -1 is read as not installed; a matching version code means the installed copy is
        // current.
        final int INSTALLED_VERSION = DeviceUtils.getAppVersionCode(context, appInfo.getPackageName());
        if (order == null) {
            if (INSTALLED_VERSION != -1 && INSTALLED_VERSION == appInfo.getVersionCode()) { // 版本相同，启动
                cn.raltelio.market.util.AppManager.launchApp(context, appInfo.getPackageName());
                return;
            } else { // 版本不同
                checkSdkAndStart(context, appInfo);
            }
        } else {
            if (order.getStatus() == 0) { // 下载中，暂停
                // Pausing only changes and saves the status; no dispatcher call is made here.
                order.setStatus(1);
                DownloadDao.updateDownloadStatus(context, order);
            } else {
                if (order.getStatus() == 1) { // 已暂停，继续下载
                    order.setStatus(0);
                    DownloadDispatcher.enqueue(context, order);

                    DownloadDao.updateDownloadStatus(context, order);
                } else {
                    // Status is neither 0 nor 1 here; if a data file exists and unpacking is
                    // neither done (zipStatus 1) nor already cancelled, the tap cancels the unpack
                    // and stops.
                    if (!StringUtils.isEmpty(order.getFileData()) && order.getZipStatus() != 1 && !order.isZipCancelled()) {
                        order.setZipCancelled(true);

                        DownloadDao.updateDownloadStatus(context, order);
                        return;
                    }

                    if (INSTALLED_VERSION != -1 && INSTALLED_VERSION == appInfo.getVersionCode()) { // 版本相同，启动
                        cn.raltelio.market.util.AppManager.launchApp(context, appInfo.getPackageName());
                        return;
                    } else {
                        // Files are looked up by the hash code of their link under the root from
                        // SystemInfo.getCachePath, e.g. link hash 12345 gives
                        // <root>/7yaz/apps/12345.apk, so a different selected storage volume
                        // changes where they are expected.
                        final String apkPath = SystemInfo.getCachePath(context) + "/7yaz/apps/" + order.getFileLink().hashCode() + ".apk";
                        final String dataPath = SystemInfo.getCachePath(context) + "/7yaz/datas/" + order.getFileData().hashCode();

                        // If any expected file is gone, all progress fields are reset and the
                        // download starts again at status 0.
                        if ((!StringUtils.isEmpty(order.getFileLink()) && !FileUtils.fileExists(apkPath)) || (!StringUtils.isEmpty(order.getFileData()) && !FileUtils.fileExists(dataPath))) { // 文件缺失，重新下载
                            order.setZipCancelled(false);
                            order.setDataDownloaded(0);
                            order.setApkDownloaded(0);
                            order.setLastDownloadedSize(0);
                            order.setUnzippedSize(0);
                            order.setZipStatus(0);
                            order.setStatus(0);

                            DownloadDispatcher.enqueue(context, order);

                            DownloadDao.updateDownloadStatus(context, order);
                            return;
                        }

                        // Files are present and there is data, so the order goes to
                        // DataPackageManager instead of being installed.
                        if (!StringUtils.isEmpty(order.getFileData())) {
                            // Unpacking restarts from zero: the cancel flag, unpacked size and zip
                            // status are reset and saved before the order is submitted.
                            order.setZipCancelled(false);
                            order.setUnzippedSize(0);
                            order.setZipStatus(0);

                            DownloadDao.updateDownloadStatus(context, order);

                            DataPackageManager.submit(context, order);
                            return;
                        }

                        // Only orders without data reach installation.
                        MessageService.installApp(context, order);

                        // When the isJingmoInstall preference is on, the action built from code 11
                        // is broadcast and DownloadActivity is opened after the install request.
                        if (AppPreferences.isJingmoInstall(context)) {
                            context.sendBroadcast(new Intent(BroadcastReceiverHelper.buildAction(context, 11)));
                            context.startActivity(new Intent(context, DownloadActivity.class));
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a new download, asking first when the app's minimum SDK is above
     * Build.VERSION.SDK_INT; the dialog runs the same start code only on confirm, and cancel just
     * closes it. Example: sdkVersion 24 on a device at 21 shows the prompt. With netDiskCount 0
     * the app is added straight from its record; otherwise DTCheckActivity receives it under
     * extra_app.
     */
    public static void checkSdkAndStart(final Context context, final AppInfo appInfo) {
        if (appInfo.getSdkVersion() > Build.VERSION.SDK_INT) {
            DialogInterface.OnClickListener confirmAction = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (appInfo.getNetDiskCount() == 0) {
                        AppManager.addAppFromRecord(context, appInfo);
                    } else {
                        Intent intent = new Intent(context, DTCheckActivity.class);
                        intent.putExtra("extra_app", appInfo);
                        context.startActivity(intent);
                    }
                }
            };

            MessageUtil.showConfirmDialog(context, context.getString(R.string.download_sdk_version_prompt), confirmAction, null);
        } else {
            if (appInfo.getNetDiskCount() == 0) {
                AppManager.addAppFromRecord(context, appInfo);
            } else {
                Intent intent = new Intent(context, DTCheckActivity.class);
                intent.putExtra("extra_app", appInfo);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Builds the button label for the same states performAppAction handles, in the same order,
     * without changing the order or its status.
     */
    public static String getAppActionText(Context context, final AppInfo appInfo) {
        String actionName;
        AppOrder order = AppManager.getApp(context, appInfo.getAppId());
        final int INSTALLED_VERSION = DeviceUtils.getAppVersionCode(context, appInfo.getPackageName());
        if (order == null) {
            // For an installed app with no order: the same version launches, a lower one offers an
            // update, and a higher one falls back to the download label.
            if (INSTALLED_VERSION != -1) {
                if (INSTALLED_VERSION == appInfo.getVersionCode()) {
                    actionName = context.getString(R.string.download_launch);
                } else {
                    if (INSTALLED_VERSION < appInfo.getVersionCode()) {
                        actionName = context.getString(R.string.am_do_update);
                    } else {
                        actionName = context.getString(R.string.download);
                    }
                }
            } else {
                actionName = context.getString(R.string.download);
            }
        } else {
            if (order.getStatus() == 0) {
                DecimalFormat format = new DecimalFormat("#.00");
                // Progress is downloadedSize*100/size in long arithmetic, then divided by 1024f.
                // Example: 512000 and 1000 give 51200, then 50.0, shown as 50.00%. A size of 0
                // throws ArithmeticException.
                actionName = format.format(order.getDownloadedSize() * 100L / appInfo.getSize() / 1024f) + "%";
                // The #.00 pattern drops the leading zero below 1, so 0.5 becomes .50; prepending
                // 0 gives 0.50%.
                if (actionName.substring(0, 1).equals(".")) actionName = "0" + actionName;
            } else {
                if (order.getStatus() == 1) {
                    actionName = context.getString(R.string.resume);
                } else {
                	// Same unpack test as performAppAction, where this state makes the tap cancel
                	// unpacking.
                	if (!StringUtils.isEmpty(order.getFileData()) && order.getZipStatus() != 1 && !order.isZipCancelled()) {
                		actionName = context.getString(R.string.zip_status);
                		return actionName;
                	}
                	
                    if (INSTALLED_VERSION != -1 && INSTALLED_VERSION == appInfo.getVersionCode()) { // 版本相同，启动
                        actionName = context.getString(R.string.download_launch);
                    } else {
                        // getInstallStatus must be a valid index into download_next_status2.
                        actionName = context.getResources().getStringArray(R.array.download_next_status2)[order.getInstallStatus()];
                    }
                }
            }
        }
        return actionName;
    }
}
