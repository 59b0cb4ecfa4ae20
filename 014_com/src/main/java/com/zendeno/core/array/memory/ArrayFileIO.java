package com.zendeno.core.array.memory;

import java.io.File;
import java.io.IOException;

/**
 * Copies raw memory to and from files; the zendeno.javaStore system property picks the backend
 * once at class load.
 */
public class ArrayFileIO {
    private static final FileBackend delegate = Boolean.getBoolean("zendeno.javaStore") ? new FileChunkIo() : new NativeFileIo();

    public static void readInto(File file, long address, long byteSize) throws IOException {
        delegate.readInto(file, address, byteSize);
    }

    public static void writeFrom(File file, long address, long byteSize) throws IOException {
        delegate.writeFrom(file, address, byteSize);
    }

    public interface FileBackend {
        void readInto(File file, long address, long byteSize) throws IOException;
        void writeFrom(File file, long address, long byteSize) throws IOException;
    }
}
