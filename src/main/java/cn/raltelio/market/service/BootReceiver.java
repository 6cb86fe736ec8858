/*
 * Starts MessageService when the boot preference is on and that service is not already running,
 * found by its class name; the broadcast's action is not checked.
 */
package cn.raltelio.market.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.util.dialog.SystemInfo;

/**
 * 开机启动广播接收器。
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 启动用户服务
        if (AppPreferences.isBoot(context)) {
            if (!SystemInfo.isServiceRunning(context, "cn.raltelio.market.service.MessageService"))
                context.startService(new Intent(context, MessageService.class));
        }
    }

}
