// Stand-in for the Tencent open SDK's log buffer (com.tencent.open.a.g), written from what
// open/a/a.java calls: it collects lines and writes them to a Writer.
package com.tencent.open.a;

import java.io.IOException;
import java.io.Writer;

public class g {
    private final StringBuilder lines = new StringBuilder();

    public g() {
    }

    // Appends one line; a line break follows it.
    public synchronized void a(String line) {
        this.lines.append(line).append('\n');
    }

    // Buffered size in chars.
    public synchronized int a() {
        return this.lines.length();
    }

    // Writes the buffered lines through the scratch array, then flushes the writer. A null writer
    // (the log file could not be opened) gets nothing.
    public synchronized void a(Writer writer, char[] scratch) throws IOException {
        if(writer == null) {
            return;
        }
        int length = this.lines.length();
        for(int start = 0; start < length; start += scratch.length) {
            int end = Math.min(length, start + scratch.length);
            this.lines.getChars(start, end, scratch, 0);
            writer.write(scratch, 0, end - start);
        }
        writer.flush();
    }

    // Empties the buffer.
    public synchronized void b() {
        this.lines.setLength(0);
    }
}
