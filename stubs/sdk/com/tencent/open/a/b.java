// Stand-in for the Tencent open SDK's file-log config (com.tencent.open.a.b), written from what
// open/a/a.java and open/a/f.java call: log folder and file, buffer size, thread name and priority.
package com.tencent.open.a;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class b {
    private final File folder;
    private final int bufferSize;
    private final String threadName;
    private final String namePrefix;
    private final String datePattern;
    private final String nameSuffix;
    private final int threadPriority;
    private final long fileSpan;

    // unused is passed on by f (c.e) and not read here.
    public b(File folder, int bufferSize, String threadName, String namePrefix, String datePattern,
            String nameSuffix, int threadPriority, int unused, long fileSpan) {
        this.folder = folder;
        this.bufferSize = bufferSize;
        this.threadName = threadName;
        this.namePrefix = namePrefix;
        this.datePattern = datePattern;
        this.nameSuffix = nameSuffix;
        this.threadPriority = threadPriority;
        this.fileSpan = fileSpan;
    }

    // The log file of the current time span, in the log folder (created when missing). The name
    // changes with each span, so the logger reopens its writer then.
    public File a() {
        if(!this.folder.exists()) {
            this.folder.mkdirs();
        }
        long now = System.currentTimeMillis();
        String date = new SimpleDateFormat(this.datePattern).format(new Date(now - now % this.fileSpan));
        return new File(this.folder, this.namePrefix + date + this.nameSuffix);
    }

    public String c() {
        return this.threadName;
    }

    public int d() {
        return this.bufferSize;
    }

    public int f() {
        return this.threadPriority;
    }
}
