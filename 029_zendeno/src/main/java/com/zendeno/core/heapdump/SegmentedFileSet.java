package com.zendeno.core.heapdump;

import com.zendeno.core.heap.analysis.AnalysisDirectory;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Several files read one after the other and followed by a tail held in memory, so that a dump
 * kept as separate files is seen as one dump of the appended form. Files are opened on first read.
 */
public class SegmentedFileSet implements AnalysisDirectory.DumpDescriptor {

    private final byte[] tail;
    private final File[] files;
    private final long[] starts;
    private final RandomAccessFile[] openFiles;
    private final long tailStart;
    private long position;

    public SegmentedFileSet(byte[] tail, File... files) {
        this.tail = tail;
        this.files = files;
        starts = new long[files.length];
        openFiles = new RandomAccessFile[files.length];
        long start = 0;
        for (int i = 0; i < files.length; i++) {
            starts[i] = start;
            start += files[i].length();
        }
        tailStart = start;
    }

    @Override
    public long size() {
        return tailStart + tail.length;
    }

    @Override
    public void seek(long pos) throws IOException {
        position = pos;
    }

    @Override
    public void readFully(byte[] bytes, int off, int len) throws IOException {
        while (len > 0) {
            int n;
            if (position >= tailStart) {
                int from = (int) (position - tailStart);
                if (from + len > tail.length) {
                    throw new EOFException();
                }
                n = len;
                System.arraycopy(tail, from, bytes, off, n);
            } else {
                int i = 0;
                while (position >= end(i)) {
                    i++;
                }
                n = (int) Math.min(len, end(i) - position);
                RandomAccessFile file = file(i);
                file.seek(position - starts[i]);
                file.readFully(bytes, off, n);
            }
            position += n;
            off += n;
            len -= n;
        }
    }

    private long end(int index) {
        return index + 1 < files.length ? starts[index + 1] : tailStart;
    }

    private RandomAccessFile file(int index) throws IOException {
        if (openFiles[index] == null) {
            openFiles[index] = new RandomAccessFile(files[index], "r");
        }
        return openFiles[index];
    }

    @Override
    public void close() throws IOException {
        for (RandomAccessFile file : openFiles) {
            if (file != null) {
                file.close();
            }
        }
    }
}
