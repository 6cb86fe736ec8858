package com.tencent.open.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Issue 12 (J34): the file logger of the Tencent internals writes through the stand-ins.
@RunWith(RobolectricTestRunner.class)
public class FLogTest {

    // All log files of the config's folder, oldest name first, once the text shows up (10 s at most).
    private static String readLogs(File folder, String until) throws Exception {
        // When the text never appears, the last read is returned anyway, so the assertions fail
        // with the whole log as their message.
        long deadline = System.currentTimeMillis() + 10000;
        String text = "";
        while(System.currentTimeMillis() < deadline) {
            StringBuilder all = new StringBuilder();
            File[] files = folder.listFiles();
            if(files != null) {
                Arrays.sort(files);
                for(File file : files) {
                    all.append(new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset()));
                }
            }
            text = all.toString();
            if(text.contains(until)) {
                break;
            }
            // The write may land after the request returns, so the folder is read again every 20
            // ms.
            Thread.sleep(20);
        }
        return text;
    }

    @Test
    public void shortcutsWriteHeaderThenTheirLinesToTheLogFile() throws Exception {
        f.a("Tag", "verbose line");
        f.b("Tag", "debug line");
        f.c("Tag", "info line");
        f.d("Tag", "warn line");
        f.e("Tag", "error line");
        // boom is the last text logged, so it is what readLogs waits for.
        f.a("Tag", "failed line", new IllegalStateException("boom"));
        // The lines stay below the buffer size, so the write is requested by hand.
        f.a().b_3.a();

        String log = readLogs(f.c_2.a().getParentFile(), "boom");
        // The trace is expected on the lines after the message, which is why lines[5] ends with
        // the message and lines[6] holds the exception's first trace line.
        String[] lines = log.split("\n");
        assertTrue(log, lines[0].startsWith("A/"));
        assertTrue(log, lines[0].contains("openSDK_LOG: PACKAGE:" + RuntimeEnvironment.getApplication().getPackageName()));
        assertTrue(log, lines[0].endsWith(" SDK_VERSION:2.9.4.lite"));
        assertTrue(log, lines[1].startsWith("D/") && lines[1].endsWith("] Tag: debug line"));
        assertTrue(log, lines[2].startsWith("I/") && lines[2].endsWith("Tag: info line"));
        assertTrue(log, lines[3].startsWith("W/") && lines[3].endsWith("Tag: warn line"));
        assertTrue(log, lines[4].startsWith("E/") && lines[4].endsWith("Tag: error line"));
        assertTrue(log, lines[5].startsWith("E/") && lines[5].endsWith("Tag: failed line"));
        assertEquals("java.lang.IllegalStateException: boom", lines[6]);
        // Level 1 is outside the file mask c.b.
        assertFalse(log, log.contains("verbose line"));
    }

    @Test
    public void taEnableFollowsThePerAppSetting() {
        Context context = RuntimeEnvironment.getApplication();
        com.tencent.connect.b.a appId = new com.tencent.connect.b.a("1001");
        context.getSharedPreferences("openSdk.settings.1001", Context.MODE_PRIVATE).edit()
            .putBoolean("Common_ta_enable", true).commit();
        assertTrue(com.tencent.connect.a.a.a(context, appId));
        context.getSharedPreferences("openSdk.settings.1001", Context.MODE_PRIVATE).edit()
            .putBoolean("Common_ta_enable", false).commit();
        // This would fail if the setting were cached after the first call, so it also checks that
        // the setting is read each time.
        assertFalse(com.tencent.connect.a.a.a(context, appId));
    }
}
