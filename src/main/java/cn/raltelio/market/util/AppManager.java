package cn.raltelio.market.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.raltelio.market.util.dialog.ApkUtils;

public class AppManager {
    public static void launchApp(Context context, final String packageName) {
        // The package must have a launcher activity; getLaunchIntentForPackage returns null
        // otherwise.
        context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));
    }

    public static void uninstallApp(final Context context, final String packageName) {
        // The silent uninstall runs off the calling thread, and the uninstall prompt opens only
        // when it does not return 1.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 删除放在单独的线程
                if (ApkUtils.uninstallApkSilently(context, packageName) != 1) {
                    context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
                }
            }
        }).start();
    }
}
