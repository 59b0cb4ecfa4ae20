/*
 * Copies raw bytes between a file and native memory addressed by a long, through a 32 KB heap
 * buffer in both directions. readInto fills memory from the start of the file, writeFrom writes
 * memory to the start of the file, and each opens and closes its own RandomAccessFile.
 */
package com.zendeno.core.array.memory;

import com.zendeno.core.memory.NativeMemory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class FileChunkIo implements ArrayFileIO.FileBackend {
    /**
     * Byte offset of element 0 inside a byte[], needed to address the buffer through copyArray.
     */
    private static final int BYTE_ARRAY_BASE_OFFSET = NativeMemory.arrayBaseOffset(byte[].class);

    @Override
    public void readInto(File f, long offset, long length) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(f, "r");

        long done = 0;
        int r;

        byte[] buf = new byte[32768];

        System.out.println(raf.read(buf, 0, 0));

        // Each read asks for at most the bytes still wanted, so length 70000 takes chunks of
        // 32768, 32768 and 4464; the loop also stops at end of file, leaving the rest of the
        // memory untouched.
        while ((r = raf.read(buf, 0, (int) Math.min(buf.length, length - done))) > 0) {
            // No target object is given, so offset + done alone addresses the destination.
            NativeMemory.copyArray(buf, BYTE_ARRAY_BASE_OFFSET, null,
                    offset + done, r);
            done += r;
        }

        raf.close();
    }

    @Override
    public void writeFrom(File f, long offset, long length) throws IOException {
        // Mode "rw" opens without truncating, so bytes past length in a longer existing file
        // remain as they were.
        RandomAccessFile raf = new RandomAccessFile(f, "rw");

        byte[] buf = new byte[32768];

        for (long done = 0; done < length; ) {
            int r = (int) Math.min(buf.length, length - done);
            NativeMemory.copyArray(null, offset + done, buf,
                    BYTE_ARRAY_BASE_OFFSET, r);
            raf.write(buf, 0, r);
            done += r;
        }

        raf.close();
    }
}
