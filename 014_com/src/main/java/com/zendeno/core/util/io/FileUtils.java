package com.zendeno.core.util.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Copying between the data streams of the heap analysis files.
 */
public final class FileUtils {
    private static final int BUFFER_SIZE = 8192;

    private FileUtils() {
    }

    /**
     * Copies length bytes from the current position of in to out; fails with an EOFException when
     * in ends first.
     */
    public static void copy(DataInput in, DataOutput out, long length) throws IOException {
        byte[] buffer = new byte[(int) Math.min(BUFFER_SIZE, Math.max(length, 0))];
        while (length > 0) {
            int n = (int) Math.min(buffer.length, length);
            in.readFully(buffer, 0, n);
            out.write(buffer, 0, n);
            length -= n;
        }
    }
}
