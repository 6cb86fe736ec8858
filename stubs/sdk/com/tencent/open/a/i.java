// Stand-in for the Tencent open SDK's tracer base (com.tencent.open.a.i), written from what
// open/a/a.java and open/a/f.java call: it passes on the levels its mask lets through while enabled.
package com.tencent.open.a;

public abstract class i {
    private final int level;
    private final boolean enabled;
    private final h formatter;

    public i(int level, boolean enabled, h formatter) {
        this.level = level;
        this.enabled = enabled;
        this.formatter = formatter;
    }

    public void b(int level, Thread thread, long time, String tag, String msg, Throwable throwable) {
        if(this.enabled && d.a.a(this.level, level)) {
            this.a(level, thread, time, tag, msg, throwable);
        }
    }

    protected abstract void a(int level, Thread thread, long time, String tag, String msg, Throwable throwable);

    protected h d() {
        return this.formatter;
    }
}
