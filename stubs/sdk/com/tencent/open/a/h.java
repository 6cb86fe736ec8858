// Stand-in for the Tencent open SDK's log formatter (com.tencent.open.a.h), written from what
// open/a/a.java calls: one line of level, time, thread, tag and message, then any stack trace.
package com.tencent.open.a;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class h {
    public static final h a = new h();

    // Level letter: 1 V, 2 D, 4 I, 8 W, 16 E, 32 (header) A; any other level gives "-".
    private static String level(int level) {
        switch(level) {
            case 1: return "V";
            case 2: return "D";
            case 4: return "I";
            case 8: return "W";
            case 16: return "E";
            case 32: return "A";
            default: return "-";
        }
    }

    public String a(int level, Thread thread, long time, String tag, String msg, Throwable throwable) {
        StringBuilder line = new StringBuilder();
        line.append(level(level)).append('/')
            .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time)))
            .append(" [").append(thread == null ? "" : thread.getName()).append("] ")
            .append(tag).append(": ").append(msg);
        if(throwable != null) {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            line.append('\n').append(trace.toString().trim());
        }
        return line.toString();
    }
}
