/*
 * Lazily created singleton that logs messages at fixed levels. Each message goes to e.a; it goes
 * to the file logger b_3 only when d.a.a(c.b, level) allows it. The file config c_2 is built once
 * from constants, with its directory chosen by b(). The very first message is preceded by a header
 * line.
 */
package com.tencent.open.a;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class f {
    /**
     * volatile is what makes the double-checked creation in a() publish a fully built instance.
     */
    public static volatile f a_3 = null;
    protected static final b c_2;
    private static volatile boolean d_3 = false;
    /**
     * Builds the background file logger from the shared static config when the singleton is
     * created.
     */
    protected a b_3 = new a(c_2);

    static {
        int logSize = c.m;
        long logTime = c.n;
        File logRoot = f.b();
        c_2 = new b(logRoot, logSize, c.g, c.h, c.c, c.i, 10, c.e, logTime);
    }

    private f() {
    }

    public static f a() {
        // Creation is double-checked. d_3 makes the next message write the header line first; it
        // is set before the instance is published, so no thread logs without it.
        if(f.a_3 == null) {
            synchronized(f.class) {
                if(f.a_3 == null) {
                    f.d_3 = true;
                    f.a_3 = new f();
                }
            }
        }

        return f.a_3;
    }

    /**
     * Levels are single bits: 1, 2, 4, 8 and 16 for a to e, and the variant with a Throwable also
     * uses 16; the header uses 32.
     */
    public static final void a(String tag, String msg) {
        f.a().a(1, tag, msg, null);
    }

    public static final void b(String tag, String msg) {
        f.a().a(2, tag, msg, null);
    }

    public static final void c(String tag, String msg) {
        f.a().a(4, tag, msg, null);
    }

    public static final void d(String tag, String msg) {
        f.a().a(8, tag, msg, null);
    }

    public static final void e(String tag, String msg) {
        f.a().a(16, tag, msg, null);
    }

    public static final void a(String tag, String msg, Throwable throwable) {
        f.a().a(16, tag, msg, throwable);
    }

    protected static File b() {
        String common = c.d;
        d.c storageInfo = d.b.b();
        // External storage is used only when storage info exists and its c() exceeds c.f;
        // otherwise the directory comes from com.tencent.open.d.a.c(). Both paths use the relative
        // name c.d.
        boolean isEnabled = (storageInfo != null) && (storageInfo.c() > c.f) ? true : false;

        return isEnabled ? new File(Environment.getExternalStorageDirectory(), common) : new File(com.tencent.open.d.a.c(), common);
    }

    protected void a(int level, String tag, String msg, Throwable throwable) {
        // The first message after creation is preceded by a header line.
        if(f.d_3) {
            String header = com.tencent.open.d.a.b();
            // An empty header leaves d_3 set, so the header is tried again on the next message.
            if(!TextUtils.isEmpty(header)) {
                String headerLine = header + " SDK_VERSION:2.9.4.lite";
                if(this.b_3 == null) {
                    // Without a file logger, this message is dropped entirely, not just its
                    // header.
                    return;
                }

                e.a.b(32, Thread.currentThread(), System.currentTimeMillis(), "openSDK_LOG", headerLine, null);
                this.b_3.b(32, Thread.currentThread(), System.currentTimeMillis(), "openSDK_LOG", headerLine, null);
                f.d_3 = false;
            }
        }

        e.a.b(level, Thread.currentThread(), System.currentTimeMillis(), tag, msg, throwable);

        // e.a receives every message; the file logger receives only levels that pass the d.a.a
        // check.
        if(d.a.a(c.b, level) && this.b_3 != null) {
            this.b_3.b(level, Thread.currentThread(), System.currentTimeMillis(), tag, msg, throwable);
        }
    }
}
