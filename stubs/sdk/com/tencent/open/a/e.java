// Stand-in for the Tencent open SDK's logcat tracer (com.tencent.open.a.e), written from what
// open/a/f.java calls: every level goes to android.util.Log.
package com.tencent.open.a;

import android.util.Log;

public class e extends i {
    public static final e a = new e();

    private e() {
        super(1 | 2 | 4 | 8 | 16 | 32, true, h.a);
    }

    @Override
    protected void a(int level, Thread thread, long time, String tag, String msg, Throwable throwable) {
        switch(level) {
            case 1:
                Log.v(tag, msg, throwable);
                break;
            case 2:
                Log.d(tag, msg, throwable);
                break;
            case 8:
                Log.w(tag, msg, throwable);
                break;
            case 16:
                Log.e(tag, msg, throwable);
                break;
            default:
                // 4 and the header level 32.
                Log.i(tag, msg, throwable);
                break;
        }
    }
}
