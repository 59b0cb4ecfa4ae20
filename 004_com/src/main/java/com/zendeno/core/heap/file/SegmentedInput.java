/*
 * Presents several files followed by a byte array as one random-access byte source, keeping only
 * one segment open at a time. seek subtracts each segment length in turn until the position falls
 * inside a segment, then makes that segment current and seeks within it. readFully takes what is
 * left of the current segment and moves on to the next segment for the rest. seekSegment closes
 * the old segment before resetting the new one, so a file handle exists only while its segment is
 * current. length is the sum of all segment lengths.
 */
package com.zendeno.core.heap.file;

import com.zendeno.core.snapshotcheck.SnapshotSource;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.stream.Stream;

/**
 * A SnapshotSource that reads a sequence of files followed by a byte array
 * as one contiguous source.
 */
public class SegmentedInput implements SnapshotSource {
    /**
     * Holds the files in the order given, then the footer bytes as the last segment, for
     * files.length + 1 entries.
     */
    private final Segment[] segments;
    /**
     * Index of the open segment. It stays -1 until the constructor selects segment 0, which lets
     * close skip a segment that was never opened.
     */
    private int currentIndex = -1;

    public SegmentedInput(byte[] footer, File ... files) throws IOException {
        segments = new Segment[files.length + 1];
        for (int i = 0; i < files.length; i++) {
            segments[i] = new FileSegment(files[i]);
        }
        segments[files.length] = new ByteArraySegment(footer);
        // Opens the first file, or the footer if no files were given, so reads can start at
        // position zero without a seek.
        seekSegment(0);
    }

    private void seekSegment(int index) throws IOException {
        // Selecting the segment that is already current does nothing, so seeks within one segment
        // keep its handle open.
        if (index != currentIndex) {
            close();
            currentIndex = index;
            currentSegment().reset();
        }
    }

    @Override
    public long length() {
        return Stream.of(segments).mapToLong(Segment::length).sum();
    }

    @Override
    public void seek(long pos) throws IOException {
        // Example: with segment lengths 100 and 50 and pos 120, the first segment is passed over
        // because 100 > 120 is false. pos becomes 20, and the second segment is seeked to 20.
        for (int i = 0; i < segments.length; i++) {
            long length = segments[i].length();
            if (length > pos) {
                seekSegment(i);
                currentSegment().seek(pos);
                break;
            }
            pos -= length;
        }
    }

    @Override
    public void readFully(byte[] dest, int offset, int length) throws IOException {
        // Counts the bytes left in the current segment, capped at the request. The result fits an
        // int because it is at most length.
        int readable = (int) Math.min(length, currentSegment().length() - currentSegment().position());
        if (readable > 0) {
            currentSegment().read(dest, offset, readable);
        }
        // Example: a request for 10 bytes with 4 left reads those 4, switches to the next segment
        // from its start and reads the other 6 recursively.
        if (readable < length) {
            seekSegment(currentIndex + 1);
            readFully(dest, offset + readable, length - readable);
        }
    }

    private Segment currentSegment() {
        return segments[currentIndex];
    }

    @Override
    public void close() throws IOException {
        if (currentIndex > -1) {
            currentSegment().close();
        }
    }

    private interface Segment extends Closeable {
        long length();
        long position();
        void reset() throws IOException;
        void read(byte[] dest, int offset, int length) throws IOException;
        void seek(long pos) throws IOException;
    }

    /**
     * Tracks its own position instead of asking the RandomAccessFile, and records the file length
     * once at construction.
     */
    private static class FileSegment implements Segment {
        private final File file;
        private final long fileLength;
        private long filePosition;

        private RandomAccessFile raf;

        public FileSegment(File file) {
            this.file = file;
            // The length is read only here, so later changes to the file size don't reach length()
            // or the seek arithmetic.
            fileLength = file.length();
        }

        @Override
        public long length() {
            return fileLength;
        }

        @Override
        public long position() {
            return filePosition;
        }

        @Override
        public void read(byte[] dest, int offset, int length) throws IOException {
            raf.readFully(dest, offset, length);
            filePosition += length;
        }

        @Override
        public void seek(long pos) throws IOException {
            raf.seek(pos);
            filePosition = pos;
        }

        @Override
        public void reset() throws IOException {
            // Opens a fresh handle each time the segment becomes current, since seekSegment has
            // closed the previous one.
            raf = new RandomAccessFile(file, "r");
            filePosition = 0;
        }

        @Override
        public void close() throws IOException {
            if (raf != null) {
                raf.close();
            }
        }
    }

    private static class ByteArraySegment implements Segment {
        private final byte[] data;
        private int position;

        public ByteArraySegment(byte[] data) {
            this.data = data;
        }

        @Override
        public long length() {
            return data.length;
        }

        @Override
        public long position() {
            return position;
        }

        @Override
        public void read(byte[] dest, int offset, int length) {
            System.arraycopy(data, position, dest, offset, length);
            position += length;
        }

        @Override
        public void seek(long pos) throws IOException {
            // Narrowing to int matches the array-backed storage, where positions are int indexes.
            position = (int) pos;
        }

        @Override
        public void reset() {
            position = 0;
        }

        @Override
        public void close() {
        }
    }
}
