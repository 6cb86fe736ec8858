// Stand-in for the Tencent open SDK's log helpers (com.tencent.open.a.d), written from what
// open/a/f.java calls: the level-mask check and the external storage info.
package com.tencent.open.a;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class d {
    public static class a {
        // True when every bit of level is set in mask.
        public static boolean a(int mask, int level) {
            return (mask & level) == level;
        }
    }

    public static class b {
        // Info on the external storage, or null when it is not mounted.
        public static d.c b() {
            if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return null;
            }
            return new d.c(Environment.getExternalStorageDirectory());
        }
    }

    public static class c {
        private final File root;

        c(File root) {
            this.root = root;
        }

        // Free bytes on the storage.
        public long c() {
            return new StatFs(this.root.getPath()).getAvailableBytes();
        }
    }
}
