/*
 * Random-access file whose positions and length count from a fixed byte offset, so position 0 is
 * that offset in the underlying file. E.g. with offset 1,000, seek(24) moves to byte 1,024 and
 * getFilePointer then returns 24. Resizing is rejected.
 */
package com.zendeno.core.heapfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class OffsetRandomAccessFile extends RandomAccessFile
{
    private final long offset;

    public OffsetRandomAccessFile(File file, long offset, String mode) throws FileNotFoundException {
        super(file, mode);
        this.offset = offset;
    }

    @Override
    public long getFilePointer() throws IOException {
        return super.getFilePointer() - offset;
    }

    @Override
    public void seek(long pos) throws IOException {
        super.seek(pos + offset);
    }

    @Override
    public long length() throws IOException {
        return super.length() - offset;
    }

    @Override
    public void setLength(long newLength) throws IOException {
        throw new UnsupportedOperationException();
    }
}
