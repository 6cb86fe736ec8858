// Stand-in for the Tencent open SDK's per-app settings (com.tencent.open.d.c), written from what
// connect/a/a.java calls. The settings of one app id are kept in SharedPreferences.
package com.tencent.open.d;

import android.content.Context;
import android.content.SharedPreferences;

public class c {
    private final SharedPreferences settings;

    private c(SharedPreferences settings) {
        this.settings = settings;
    }

    // Settings of the app id, in the preferences file "openSdk.settings.<appId>".
    public static c a(Context context, String appId) {
        return new c(context.getSharedPreferences("openSdk.settings." + appId, Context.MODE_PRIVATE));
    }

    // The boolean setting of that name; false when it is not set.
    public boolean b(String name) {
        return this.settings.getBoolean(name, false);
    }
}
