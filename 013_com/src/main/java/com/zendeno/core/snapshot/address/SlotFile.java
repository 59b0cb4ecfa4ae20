package com.zendeno.core.snapshot.address;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

/**
 * Reads the slots of a persisted address map. The table was copied from native memory byte for
 * byte, so values are in native byte order, while RandomAccessFile reads big-endian.
 */
class SlotFile {
    private final File file;
    private final boolean deleteOnClose;
    private final RandomAccessFile randomAccessFile;
    private final boolean swapBytes = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

    SlotFile(File file, boolean deleteOnClose) throws FileNotFoundException {
        this.file = file;
        this.deleteOnClose = deleteOnClose;
        randomAccessFile = new RandomAccessFile(file, "r");
    }

    synchronized int readInt(long position) throws IOException {
        randomAccessFile.seek(position);
        int value = randomAccessFile.readInt();
        return swapBytes ? Integer.reverseBytes(value) : value;
    }

    synchronized long readLong(long position) throws IOException {
        randomAccessFile.seek(position);
        long value = randomAccessFile.readLong();
        return swapBytes ? Long.reverseBytes(value) : value;
    }

    void close() {
        try {
            randomAccessFile.close();
        } catch (IOException ignored) {
        }
        if (deleteOnClose && !file.delete()) {
            file.deleteOnExit();
        }
    }
}
