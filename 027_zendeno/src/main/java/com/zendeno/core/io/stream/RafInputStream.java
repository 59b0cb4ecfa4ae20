/*
 * Presents a RandomAccessFile as an InputStream; each read starts at the file's current pointer
 * and advances it, so other users of the same file share that position.
 */
package com.zendeno.core.io.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RafInputStream extends InputStream {

    private RandomAccessFile file;

    public RafInputStream(RandomAccessFile file) {
        this.file = file;
    }

    public int read() throws IOException {
        int result = file.read();
        return result;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        int result = file.read(buffer, offset, length);
        return result;
    }
}
