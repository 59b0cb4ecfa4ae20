package com.zendeno.core.snapshot.memory.file;

import com.zendeno.core.memory.NativeMemory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a block of native memory to a file byte for byte, in native byte order.
 */
public class MemoryFile {
    private static final int CHUNK_SIZE = 1 << 20;

    private MemoryFile() {
    }

    public static void write(File file, long address, long byteSize) throws IOException {
        byte[] buffer = new byte[(int) Math.min(CHUNK_SIZE, byteSize)];
        long arrayBase = NativeMemory.arrayBaseOffset(byte[].class);
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (long done = 0; done < byteSize; ) {
                int length = (int) Math.min(buffer.length, byteSize - done);
                NativeMemory.copyArray(null, address + done, buffer, arrayBase, length);
                out.write(buffer, 0, length);
                done += length;
            }
        }
    }
}
