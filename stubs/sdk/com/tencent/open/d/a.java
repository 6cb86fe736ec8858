// Stand-in for the Tencent open SDK's global app info (com.tencent.open.d.a), written from what
// open/a/f.java calls: the log header and the internal log folder, both of the running application.
package com.tencent.open.d;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Build;

import java.io.File;

public class a {
    // Header line: package, device model and Android version; empty while no application runs.
    public static String b() {
        Application app = ActivityThread.currentApplication();
        if(app == null) {
            return "";
        }
        return "PACKAGE:" + app.getPackageName() + " MODEL:" + Build.MODEL
            + " ANDROID:" + Build.VERSION.RELEASE + " API:" + Build.VERSION.SDK_INT;
    }

    // The application's internal files folder; null while no application runs.
    public static File c() {
        Application app = ActivityThread.currentApplication();
        return app == null ? null : app.getFilesDir();
    }
}
