package com.zendeno.core.analysis.io;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.analysis.HeapAnalysis;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

/**
 * Buffered random access to a file of a heap analysis: the heap dump itself or one of the files the
 * analysis writes next to it. Object ids take 4 or 8 bytes; the id size is the version set for the
 * file (4 until set).
 */
public class HeapDataReader implements CommandReader, DataReader {
    private static final int BUFFER_SIZE = 1 << 16;

    private final File file;
    private final HeapAnalysis analysis;
    private RandomAccessFile raf;
    private final byte[] buffer = new byte[BUFFER_SIZE];
    /** File offset of buffer[0]. */
    private long bufferStart;
    private int bufferLength;
    private int bufferPos;
    /** Buffer of the reads at an offset (readIntAt ...): file offset of atBuffer[0] and its length. */
    private final byte[] atBuffer = new byte[4096];
    private long atStart;
    private int atLength;
    private int version = 4;
    private boolean keepOpen;

    private HeapDataReader(File file, HeapAnalysis analysis) throws IOException {
        this.file = file;
        this.analysis = analysis;
        this.raf = new RandomAccessFile(file, "r");
    }

    /**
     * Opens the file for reading at offset 0. With keepOpen false the file is closed again by
     * release, and reopened by the next read.
     */
    public static HeapDataReader open(File file, boolean keepOpen, HeapAnalysis analysis) throws IOException {
        HeapDataReader reader = new HeapDataReader(file, analysis);
        reader.keepOpen = keepOpen;
        return reader;
    }

    public HeapAnalysis getAnalysis() {
        return analysis;
    }

    public File getFile() {
        return file;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public int getIdSize() {
        return version == 8 ? 8 : 4;
    }

    public long getPosition() {
        return bufferStart + bufferPos;
    }

    public long length() throws IOException {
        return file().length();
    }

    public void seek(long position) {
        if (position >= bufferStart && position <= bufferStart + bufferLength) {
            bufferPos = (int) (position - bufferStart);
        } else {
            bufferStart = position;
            bufferLength = 0;
            bufferPos = 0;
        }
    }

    private RandomAccessFile file() throws IOException {
        if (raf == null) {
            raf = new RandomAccessFile(file, "r");
        }
        return raf;
    }

    /**
     * Refills the buffer from the current position; false at the end of the file.
     */
    private boolean fill() throws IOException {
        bufferStart += bufferPos;
        bufferPos = 0;
        RandomAccessFile in = file();
        in.seek(bufferStart);
        int n = in.read(buffer, 0, BUFFER_SIZE);
        bufferLength = Math.max(n, 0);
        return n > 0;
    }

    public int read() throws IOException {
        if (bufferPos >= bufferLength && !fill()) {
            return -1;
        }
        return buffer[bufferPos++] & 0xff;
    }

    public void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            if (bufferPos >= bufferLength && !fill()) {
                throw new EOFException(file.getPath());
            }
            int n = Math.min(len, bufferLength - bufferPos);
            System.arraycopy(buffer, bufferPos, b, off, n);
            bufferPos += n;
            off += n;
            len -= n;
        }
    }

    public int skipBytes(int n) {
        seek(getPosition() + n);
        return n;
    }

    public void skipBytesLong(long n) {
        seek(getPosition() + n);
    }

    public boolean readBoolean() throws IOException {
        return readUnsignedByte() != 0;
    }

    public byte readByte() throws IOException {
        return (byte) readUnsignedByte();
    }

    public int readUnsignedByte() throws IOException {
        int b = read();
        if (b < 0) {
            throw new EOFException(file.getPath());
        }
        return b;
    }

    public short readShort() throws IOException {
        return (short) readUnsignedShort();
    }

    public int readUnsignedShort() throws IOException {
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    /**
     * Characters are read from the text parts of the file while it is being shown, where a failed
     * read cannot be handled any better than by failing, so the failure is unchecked.
     */
    public char readChar() {
        try {
            return (char) readUnsignedShort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int readInt() throws IOException {
        return (readUnsignedShort() << 16) | readUnsignedShort();
    }

    public long readLong() throws IOException {
        return ((long) readInt() << 32) | (readInt() & 0xffffffffL);
    }

    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    public String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = read()) >= 0 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return c < 0 && sb.length() == 0 ? null : sb.toString();
    }

    public String readUTF() throws IOException {
        return DataInputStream.readUTF(this);
    }

    /**
     * An id of the file's id size; 4-byte ids are unsigned.
     */
    public long readId() throws IOException {
        return getIdSize() == 8 ? readLong() : readInt() & 0xffffffffL;
    }

    /**
     * An id of the given width in bytes; 4-byte ids are unsigned.
     */
    public long readId(int size) throws IOException {
        return size == 8 ? readLong() : readInt() & 0xffffffffL;
    }

    public long readLongId() throws IOException {
        return readLong();
    }

    public long readLongValue() throws IOException {
        return readLong();
    }

    public int readSize() throws IOException {
        return readInt();
    }

    /**
     * Reads at the given offset and then returns to the current position. The reads at an offset
     * are made where a failed read cannot be handled any better than by failing, so the failure
     * is unchecked.
     */
    public int readIntAt(long offset) {
        return (int) readAt(offset, 4);
    }

    public long readLongAt(long offset) {
        return readAt(offset, 8);
    }

    /**
     * A big-endian value of size bytes at the given offset, read without moving the buffer of the
     * current position (the reads at an offset come between the reads of a record, so refilling the
     * buffer there and back would read the file twice per value).
     */
    private long readAt(long offset, int size) {
        byte[] bytes = buffer;
        int start = (int) (offset - bufferStart);
        if (offset < bufferStart || start + size > bufferLength) {
            // a second, smaller buffer for these reads: the values of a record lie side by side
            if (offset < atStart || offset + size > atStart + atLength) {
                try {
                    RandomAccessFile in = file();
                    in.seek(offset);
                    atStart = offset;
                    atLength = Math.max(in.read(atBuffer, 0, atBuffer.length), 0);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                if (atLength < size) {
                    throw new UncheckedIOException(new EOFException(file.getPath()));
                }
            }
            bytes = atBuffer;
            start = (int) (offset - atStart);
        }
        long value = 0;
        for (int i = start; i < start + size; i++) {
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }

    /**
     * Gives the file handle back when the reader is not kept open; the next read reopens it.
     */
    public void release() throws IOException {
        if (!keepOpen) {
            close();
        }
    }

    public void close() throws IOException {
        if (raf != null) {
            raf.close();
            raf = null;
        }
    }
    /**
     * The id size a heap dump file declares in its header: the HPROF header is a zero-terminated
     * version string followed by the id size as a 4-byte int.
     */
    public static int getIdSize(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(new java.io.FileInputStream(file)))) {
            while (in.readUnsignedByte() != 0) {
                // skip the version string
            }
            return in.readInt();
        }
    }

    /**
     * The format version set for the file.
     */
    public int getFormat() {
        return version;
    }

    public int idSize() {
        return getIdSize();
    }

    /**
     * The end of the file, the offset after its last byte.
     */
    public long getEnd() {
        try {
            return length();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads one byte at the given offset and then returns to the current position.
     */
    public byte readByteAt(long offset) {
        return (byte) readAt(offset, 1);
    }

    /**
     * The dump offset stored at the given position, written as 8 bytes by formats with wide
     * offsets.
     */
    public long readOffsetWide(long position) {
        return readLongAt(position);
    }

    /**
     * The dump offset stored at the given position, written as an unsigned 4-byte int.
     */
    public long readOffsetCompact(long position) {
        return readIntAt(position) & 0xffffffffL;
    }

    /**
     * Whether the file handle is open; after {@link #refresh()} it is not until the next read.
     */
    public boolean isValid() {
        return raf != null;
    }

    /**
     * Drops the buffered data and gives the file handle back; the next read reopens the file and
     * reads its current contents.
     */
    public void refresh() {
        bufferStart = getPosition();
        bufferLength = 0;
        atLength = 0;
        bufferPos = 0;
        try {
            close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
