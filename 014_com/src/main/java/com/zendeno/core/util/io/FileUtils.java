package com.zendeno.core.util.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Copying between the data streams of the heap analysis files.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Copies length bytes from the current position of in to out; fails with an EOFException when
     * in ends first.
     */
    public static void copy(DataInput in, DataOutput out, long length) throws IOException {
        com.zendeno.core.util.fileio.FileUtils.copyStream(in, out, length);
    }
}
