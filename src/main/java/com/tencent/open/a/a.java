/*
 * Collects formatted log lines into two alternating instances of g and writes them to a file on
 * its own HandlerThread. Lines go into the instance that g points at; once its size reaches the
 * config's d(), message 1024 is queued. On the handler thread, the roles are swapped under a lock,
 * the retired instance is written through the FileWriter and then reset. The writer is reopened in
 * append mode whenever the config names a different file.
 */
package com.tencent.open.a;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class a extends i
implements Handler.Callback {
    private FileWriter b;
    /**
     * Config whose a() gives the target file, c() and f() the thread name and priority, and d()
     * both the char array length and the write threshold.
     */
    private b a;
    private File c_3;
    /**
     * e and f never change; g and h_2 always point at different ones of the two, and h() swaps
     * them.
     */
    private volatile g e;
    private volatile g f;
    private volatile g g;
    private volatile g h_2;
    private char[] d;
    private Handler k;
    private HandlerThread j;
    private volatile boolean i = false;

    public a(b config) {
        this(c.b, true, h.a, config);
    }

    public a(int level, boolean enabled, h formatter, b config) {
        super(level, enabled, formatter);
        // Config must be stored before d() and f() read it; f() opens the writer before the thread
        // starts.
        this.a(config);
        this.e = new g();
        this.f = new g();
        this.g = this.e;
        this.h_2 = this.f;
        this.d = new char[config.d()];
        this.f();
        this.j = new HandlerThread(config.c(), config.f());
        if(this.j != null) {
            this.j.start();
        }

        if((this.j.isAlive()) && (this.j.getLooper() != null)) {
            // Handler on the background looper with this as callback, so message 1024 runs
            // handleMessage on that thread.
            this.k = new Handler(this.j.getLooper(), this);
        }
    }

    @Override
    protected void a(int level, Thread thread, long time, String tag, String msg, Throwable throwable) {
        this.a(this.d().a(level, thread, time, tag, msg, throwable));
    }

    public void a(b config) {
        this.a = config;
    }

    protected void a(String line) {
        this.g.a(line);
        // For example, with d() returning 100, the line that brings a() to 100 or more queues a
        // write.
        if(this.g.a() >= this.b().d()) {
            this.a();
        }
    }

    public void a() {
        // Removing a pending 1024 before sending keeps at most one write queued, so a burst of
        // full batches triggers a single write.
        if(this.k.hasMessages(1024)) {
            this.k.removeMessages(1024);
        }

        this.k.sendEmptyMessage(1024);
    }

    public b b() {
        return this.a;
    }

    // Writes the swapped-out buffer to the log file; only runs on the handler thread.
    private void e() {
        // Calls from any thread but the handler thread do nothing, and i blocks a nested run.
        if((Thread.currentThread() == this.j) && (!this.i)) {
            this.i = true;
            // Swapping first lets new lines go to the other instance while h_2 is written; h_2.b()
            // runs in finally even after an IOException, which is ignored.
            this.h();
            try {
                this.h_2.a(this.f(), this.d);
            } catch(IOException ex) {
            } finally {
                this.h_2.b();
            }

            this.i = false;
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        switch(message.what) {
            case 1024: {
                this.e();
            }
        }

        // Returning true for every message stops Handler from handling it further.
        return true;
    }

    // Reopens the writer when the configured log file changes or none is open yet.
    private Writer f() {
        File file = this.b().a();
        // Reopens when a non-null file differs from c_3 or no writer exists; a null file keeps the
        // current writer.
        if(((file != null) && (!file.equals(this.c_3))) || ((this.b == null) && (file != null))) {
            this.c_3 = file;
            this.g();
            try {
                this.b = new FileWriter(this.c_3, true);
            } catch(IOException ex) {
                // The old writer is closed: dropped, so the next call tries to open the file again.
                this.b = null;
                return null;
            }

        }

        return this.b;
    }

    private void g() {
        try {
            if(this.b != null) {
                this.b.flush();
                this.b.close();
            }
        } catch(IOException ex) {
            ex.printStackTrace();
        }
    }

    private void h() {
        // Locks on this so the two references change together.
        synchronized(this) {
            if(this.g == this.e) {
                this.g = this.f;
                this.h_2 = this.e;
            } else {
                this.g = this.e;
                this.h_2 = this.f;
            }
        }
    }
}
