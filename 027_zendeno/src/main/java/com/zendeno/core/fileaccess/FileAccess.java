/*
 * Gives random access to a file's primitive values through abstract offset-based accessors, and
 * builds sequential reads on them that read at the shared position field and then advance it by
 * the value's width. The static open picks the backing implementation. One mapped buffer is used
 * for small files on a 64-bit JVM, chunked mapping for larger files or when mapping is requested,
 * and paged reads otherwise. Paged reads are also the fallback when mapping throws IOException.
 * setWordSize must be called before readSizeAt, readSizedValue or readId, since they pick an int
 * or long read from it.
 */
package com.zendeno.core.fileaccess;

import com.zendeno.core.collections.Compactable;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data2.AbstractHeapReader;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Random access to a data file, backed either by memory mapped buffers or by paged reads.
 */
public abstract class FileAccess implements DataReader, Compactable
{
    /**
     * Stays 0 until setWordSize is called; only 4 and 8 are handled by the sized reads, any other
     * value hits the assert and yields -1.
     */
    private int wordSize;

    public static FileAccess open(File file, boolean supportsMapping, AbstractHeapReader context)
            throws IOException {
        // On a 64-bit JVM mapping is tried even when the caller passes supportsMapping false.
        boolean is64 = System.getProperty("sun.arch.data.model").equals("64");

        if (is64 || supportsMapping) {
            long length = file.length();

            try {
                // For example, a 1 GB file on 64-bit gets one mapped buffer, a 3 GB file gets
                // 2^30-byte chunks, and a 32-bit JVM with mapping requested gets 2^24-byte chunks.
                if (length < Integer.MAX_VALUE && is64) {
                    return new MappedFileReader(file, context);
                } else {
                    return new MappedChunkReader(file, is64 ? 30 : 24, context);
                }
            } catch (IOException ignore) {
                // ignore exception and use PagedFileReader
            }
        }

        // Reached when mapping was not attempted or when creating a mapped reader threw
        // IOException.
        return new PagedFileReader(file, context);
    }

    public abstract char charAt(long offset);

    public abstract double doubleAt(long offset);

    public abstract float floatAt(long offset);

    public abstract int intAt(long offset);

    public abstract long longAt(long offset);

    public abstract short shortAt(long offset);

    public abstract byte byteAt(long offset);

    public abstract void readBytesAt(long offset, byte[] data);

    public abstract void readRangeAt(long offset, byte[] data, int off, int len);

    private final File file;
    private final AbstractHeapReader context;
    protected long length;
    protected long position = 0;

    protected FileAccess(File file, AbstractHeapReader context) {
        this.file = file;
        this.context = context;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    /**
     * Each sequential read advances position by the value's byte width (2 for char, 4 for int, 8
     * for long), so the next read starts right after it.
     */
    public char readChar() {
        char value = charAt(position);
        position += 2;
        return value;
    }

    public double readDouble() {
        double value = doubleAt(position);
        position += 8;
        return value;
    }

    public float readFloat() {
        float value = floatAt(position);
        position += 4;
        return value;
    }

    public int readInt() {
        int value = intAt(position);
        position += 4;
        return value;
    }

    public long readLong() {
        long value = longAt(position);
        position += 8;
        return value;
    }

    public short readShort() {
        short value = shortAt(position);
        position += 2;
        return value;
    }

    public byte readByte() {
        byte value = byteAt(position);
        position += 1;
        return value;
    }

    public void readFully(byte[] data) {
        readBytesAt(position, data);
        position += data.length;
    }

    public void readFully(byte[] data, int off, int len) {
        readRangeAt(position, data, off, len);
        position += len;
    }

    public File getFile() {
        return file;
    }

    /**
     * The width follows wordSize; with 4 an int is read and sign-extended to long, with 8 a full
     * long is read, and position is left unchanged.
     */
    public long readSizeAt(long offset) {
        if(wordSize == 4)
            return intAt(offset);
        if(wordSize == 8)
            return longAt(offset);
        assert false;

        return -1;
    }

    /**
     * Same choice as readSizeAt, but it reads at position and advances it by 4 or 8.
     */
    public long readSizedValue() throws IOException {
        if(wordSize == 4)
            return readInt();
        if(wordSize == 8)
            return readLong();
        assert false;
        System.err.println(" ps " + wordSize);
        return -1;
    }

    public long readId() throws IOException {
        return readSizedValue();
    }

    public long readIdOfSize(int idSize) throws IOException {
        return readValue(idSize);
    }

    /**
     * Takes the width from the argument rather than wordSize; only 4 and 8 are read, and other
     * sizes return -1.
     */
    public long readValue(int size) {
        if(size == 4)
            return readInt();
        if(size == 8)
            return readLong();
        assert false;
        return - 1;
    }

    public int getOffsetWidth() {
        // Offsets into files shorter than Integer.MAX_VALUE bytes fit in 4 bytes; longer files
        // need 8.
        return length < Integer.MAX_VALUE ? 4 : 8;
    }

    public int getWordSize() {
        return wordSize;
    }

    public long getLength() {
        return length;
    }

    public void setWordSize(int wordSize) {
        this.wordSize = wordSize;
    }

    public boolean booleanAt(long offset) {
        return byteAt(offset) == 1;
    }

    public boolean readBoolean() {
        return readByte() == 1;
    }

    /**
     * Only moves position, with no check against length, and always reports the full count as
     * skipped.
     */
    public int skipBytes(int i) throws IOException {
        position += i;
        return i;
    }

    public void skip(long i) throws IOException {
        position += i;
    }

    /**
     * Converts the signed byte to 0..255, so byte -1 becomes 255.
     */
    public int readUnsignedByte() throws IOException {
        int v = readByte();
        if(v < 0)
            v = 256 + v;
        return v;
    }

    public int readUnsignedShort() throws IOException {
        // Big-endian: Java evaluates the left operand first, so the first byte is the high one;
        // bytes 0x01 0x02 give 258.
        return (readUnsignedByte() << 8) + readUnsignedByte();
    }

    public String readLine() throws IOException {
        throw new UnsupportedOperationException();
    }

    public String readUTF() throws IOException {
        // Decodes modified UTF-8 by reading a two-byte length and then that many bytes through
        // this object's own read methods, which advances position.
        return DataInputStream.readUTF(this);
    }

    /**
     * Releases first so that mappings or open handles are dropped before deletion; if delete
     * fails, deletion is scheduled for JVM exit and any exception from that is discarded.
     */
    public void deleteFile() {
        release();
        if(!file.delete())
            try {
                file.deleteOnExit();
            } catch(Exception e) {
            }
    }

    /**
     * Does nothing here; subclasses override it to drop their buffers or close their file, and
     * dispose goes through it.
     */
    public void release() {
    }

    public void dispose() {
        release();
    }

    /**
     * PagedFileReader overrides this to return false.
     */
    public boolean supportsMapping() {
        return true;
    }

    public AbstractHeapReader getContext() {
        return context;
    }
}
