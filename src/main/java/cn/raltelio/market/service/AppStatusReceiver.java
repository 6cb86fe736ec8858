/*
 * Reacts to a newly added package by finding the stored order for that package. When the delete
 * preference is on, it removes the order's cached APK and data file and shows a toast. Every
 * broadcast it receives, whatever its action, ends by sending event 7 through
 * BroadcastReceiverHelper.
 */
package cn.raltelio.market.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.raltelio.market.R;
import cn.raltelio.market.data.gift.AppOrder;
import cn.raltelio.market.helper.AppManager;
import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.util.broadcast.BroadcastReceiverHelper;
import cn.raltelio.market.util.common.FileUtils;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.dialog.SystemInfo;
import cn.raltelio.market.util.text.StringUtils;

import java.util.List;

/**
 * 应用安装、删除广播接收
 */
public class AppStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action.equals("android.intent.action.PACKAGE_ADDED") ) {
            String packageName = intent.getDataString();
            List<AppOrder> apps = AppManager.getApps(context);
            for (AppOrder item: apps) {
                // getDataString gives the package as a "package:" URI, so com.example.game arrives
                // as "package:com.example.game" and is compared with the prefix added; only the
                // first matching order is handled.
                if (("package:" + item.getPackageName()).equals(packageName)) {
                    if (AppPreferences.isDelApk(context)) {
                        if(StringUtils.isEmpty(item.getFileLink())){
                            // The APK was cached under the hash code of the file link, or of the
                            // file data when the link is empty, which is the same name installApp
                            // builds.
                            FileUtils.deletePath(SystemInfo.getCachePath(context)+"/7yaz/apps/"+item.getFileData().hashCode()+".apk");
                        }else {
                            FileUtils.deletePath(SystemInfo.getCachePath(context)+"/7yaz/apps/"+item.getFileLink().hashCode()+".apk");
                        }

                        if (!StringUtils.isEmpty(item.getFileData())) {
                            FileUtils.deletePath(SystemInfo.getCachePath(context)+"/7yaz/datas/"+item.getFileData().hashCode());
                        }
                            MessageUtil.showToastRes(context, R.string.download_delete_apk_prompt);
                    }
                    break;
                }
            }
        }
        // notify
        Intent event = new Intent(BroadcastReceiverHelper.buildAction(context, 7));
        context.sendBroadcast(event);
    }

}
