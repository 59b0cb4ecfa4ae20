/*
 * Moves bytes between a file and native memory by handing the path bytes, the memory address and
 * the length to native code, which does the whole transfer in one call. The native result goes to
 * NativeSupport.checkResultFormat with a message naming the file.
 */
package com.zendeno.core.array.memory;

import com.zendeno.agent.util.NativeStringCodec;
import com.zendeno.core.util.NativeSupport;

import java.io.File;
import java.io.IOException;

class NativeFileIo implements ArrayFileIO.FileBackend {
    static {
        NativeSupport.registerAgent(NativeFileIo.class, 8);
    }

    private static native long readFromFile(byte[] filename, long memAddr, long len);
    private static native long writeToFile(byte[] filename, long memAddr, long len);

    @Override
    public void readInto(File f, long offset, long length) throws IOException {
        // offset is passed as the memory address, not as a position in the file.
        long err = readFromFile(NativeStringCodec.getPathBytes(f, true), offset, length);
        NativeSupport.checkResultFormat(err, "could not read file %s", f);
    }

    @Override
    public void writeFrom(File f, long offset, long length) throws IOException {
        long err = writeToFile(NativeStringCodec.getPathBytes(f, true), offset, length);
        NativeSupport.checkResultFormat(err, "could not write file %s", f);
    }
}
