/*
 * Presents a RandomAccessFile as an OutputStream; writes land at the file's current pointer, which
 * they advance and which other users of the file share.
 */
package com.zendeno.core.io.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RafOutputStream extends OutputStream {

    private RandomAccessFile file;

    public RafOutputStream(RandomAccessFile file) {
        this.file = file;
    }

    public void write(int b) throws IOException {
        file.write(b);
    }

    public void write(byte b[], int off, int len) throws IOException {
        file.write(b, off, len);
    }
}
