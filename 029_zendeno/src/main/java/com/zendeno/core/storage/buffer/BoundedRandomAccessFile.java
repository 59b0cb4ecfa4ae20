package com.zendeno.core.storage.buffer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file opened at an offset: positions and the length count from that offset, so the bytes
 * before it are out of reach.
 */
class BoundedRandomAccessFile extends RandomAccessFile {

    private final long start;

    BoundedRandomAccessFile(File file, long start, String mode) throws IOException {
        super(file, mode);
        this.start = start;
        super.seek(start);
    }

    @Override
    public void seek(long pos) throws IOException {
        super.seek(start + pos);
    }

    @Override
    public long getFilePointer() throws IOException {
        return super.getFilePointer() - start;
    }

    @Override
    public long length() throws IOException {
        return Math.max(0L, super.length() - start);
    }
}
