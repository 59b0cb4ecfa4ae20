package com.zendeno.core.offheap;

import com.zendeno.core.memory.NativeMemory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Copies a block of native memory to a file and back, through a heap buffer.
 */
public class NativeFiles {
    private static final int BYTE_ARRAY_BASE_OFFSET = NativeMemory.arrayBaseOffset(byte[].class);

    public static void save(File file, long address, long bytes) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(0);
            byte[] buf = new byte[32768];
            for (long done = 0; done < bytes; ) {
                int n = (int) Math.min(buf.length, bytes - done);
                NativeMemory.copyArray(null, address + done, buf, BYTE_ARRAY_BASE_OFFSET, n);
                raf.write(buf, 0, n);
                done += n;
            }
        }
    }

    static void restore(File file, long address, long bytes) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] buf = new byte[32768];
            long done = 0;
            int n;
            while (done < bytes && (n = raf.read(buf, 0, (int) Math.min(buf.length, bytes - done))) > 0) {
                NativeMemory.copyArray(buf, BYTE_ARRAY_BASE_OFFSET, null, address + done, n);
                done += n;
            }
            if (done < bytes) {
                throw new IOException("file " + file + " is shorter than " + bytes + " bytes");
            }
        }
    }
}
