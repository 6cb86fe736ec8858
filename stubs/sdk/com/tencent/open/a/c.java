// Stand-in for the Tencent open SDK's log constants (com.tencent.open.a.c), written from what
// open/a/a.java and open/a/f.java read.
package com.tencent.open.a;

public class c {
    // Level mask of the file log: levels 2, 4, 8, 16 and the header level 32 (1 is left out).
    public static int b = 2 | 4 | 8 | 16 | 32;
    // Buffer size in chars; a write is requested once the active buffer holds this many.
    public static int m = 8 * 1024;
    // Time span of one log file: one file per hour.
    public static long n = 60 * 60 * 1000L;
    // External storage is used only when more than this many bytes are free on it.
    public static long f = 8 * 1024 * 1024L;
    // Folder of the log files, under external storage or the internal log folder.
    public static String d = "openSDK_LOG";
    // Name of the logger thread.
    public static String g = "openSDK_LOG.FileTracer";
    // Log file name: prefix, date pattern of the file's hour, suffix.
    public static String h = "log_";
    public static String c = "yy.MM.dd.HH";
    public static String i = ".txt";
    // Passed on by f but not read by this stand-in's config.
    public static int e = 0;
}
