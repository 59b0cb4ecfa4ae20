/*
 * Reads a file region through one reusable byte block. Each typed getter asks locateBlock for the
 * offset's index inside the block, and on a miss the surrounding block is loaded from the
 * RandomAccessFile. The getter then decodes big-endian bytes at that index with a VarHandle view.
 * The block grows by one bit while reads move forward within two blocks of the last one, up to
 * 2^17 bytes, and drops back to 2^7 bytes on any other jump. Byte ranges that do not fit the
 * current block are read straight from the file.
 */
package com.zendeno.core.storage.buffer;

import com.zendeno.core.util.fileio.ReadException;
import com.zendeno.core.engine.AbstractHeapAnalysis;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;

class BufferedFileBuffer extends AbstractBuffer {

    private static final VarHandle LONG_VIEW = MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.BIG_ENDIAN);
    private static final VarHandle INT_VIEW = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.BIG_ENDIAN);
    private static final VarHandle SHORT_VIEW = MethodHandles.byteArrayViewVarHandle(short[].class, ByteOrder.BIG_ENDIAN);
    private static final VarHandle CHAR_VIEW = MethodHandles.byteArrayViewVarHandle(char[].class, ByteOrder.BIG_ENDIAN);
    private static final VarHandle DOUBLE_VIEW = MethodHandles.byteArrayViewVarHandle(double[].class, ByteOrder.BIG_ENDIAN);
    private static final VarHandle FLOAT_VIEW = MethodHandles.byteArrayViewVarHandle(float[].class, ByteOrder.BIG_ENDIAN);

    private static final int MAX_BLOCK_BITS = 17;
    private static final int MIN_BLOCK_BITS = 7;
    public static final int NO_BLOCK = -1;

    private static final int SMALL_BLOCK_LIMIT = 128;
    private static final int SMALL_BLOCK_MASK = SMALL_BLOCK_LIMIT - 1;
    /**
     * Extra bytes read past blockSize, so a value of up to 8 bytes that starts in the block's last
     * bytes can still be decoded from the array without another load.
     */
    private static final int HEADER_SIZE = 8;
    private static int blockBits;
    private static int blockSize = 0;
    RandomAccessFile raf;
    private long fileLength;
    protected byte[] buffer;
    private long bufferStart;

    BufferedFileBuffer(File file, long start, long end, AbstractHeapAnalysis snapshot) throws IOException {
        super(file, snapshot);
        raf = start > 0 ? new BoundedRandomAccessFile(file, start, "r") : new RandomAccessFile(file, "r");
        fileLength = raf.length();
        length = end - start;
        // Long.MAX_VALUE makes the first hit test in locateBlock fail, so the first read always
        // loads a block.
        bufferStart = Long.MAX_VALUE;
    }

    @Override
    protected char getCharAt(long offset) {
        int blockIndex = locateBlock(offset);
        return (char) CHAR_VIEW.get(buffer, blockIndex);
    }

    @Override
    protected double getDoubleAt(long offset) {
        int blockIndex = locateBlock(offset);
        return (double) DOUBLE_VIEW.get(buffer, blockIndex);
    }

    @Override
    protected float getFloatAt(long offset) {
        int blockIndex = locateBlock(offset);
        return (float) FLOAT_VIEW.get(buffer, blockIndex);
    }

    @Override
    public int getIntAt(long offset) {
        int blockIndex = locateBlock(offset);
        return (int) INT_VIEW.get(buffer, blockIndex);
    }

    @Override
    public long getLongAt(long offset) {
        int blockIndex = locateBlock(offset);
        return (long) LONG_VIEW.get(buffer, blockIndex);
    }

    @Override
    protected short getShortAt(long offset) {
        int blockIndex = locateBlock(offset);
        return (short) SHORT_VIEW.get(buffer, blockIndex);
    }

    @Override
    public byte getByteAt(long offset) {
        int blockIndex = locateBlock(offset);
        return buffer[blockIndex];
    }

    @Override
    public void getBytesAt(long offset, byte[] bytes) {
        getBytesAt(offset, bytes, 0, bytes.length);
    }

    @Override
    public void getBytesAt(long offset, byte[] bytes, int start, int length) {
        int blockIndex = locateBlock(offset);
        // Example: index 100, length 50 and a 136-byte array give 150, which is not below 136, so
        // the bytes come from the file and the cached block stays as it is.
        if(blockIndex + length < buffer.length) {
            // direct access
            System.arraycopy(buffer, blockIndex, bytes, start, length);
        } else {
            try {
                raf.seek(offset);
                raf.readFully(bytes, start, length);
            } catch(EOFException e) {
                throw new ReadException(e);
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Example: with 128-byte blocks at bufferStart 0, a new block at 128 lies after the current
     * one and below 256, so the size doubles to 256. A jump back to 0 or ahead to 512 resets it to
     * 128.
     */
    private void adjustBlockBits(long blockStart) {
        if(blockBits == NO_BLOCK) {
            // first access
            setBlockBits(MIN_BLOCK_BITS);
        } else if(blockStart > bufferStart && blockStart < bufferStart + 2 * blockSize) {
            // sequential access, improve buffer usage by increasing block size
            if(blockBits < MAX_BLOCK_BITS) {
                setBlockBits(blockBits + 1);
            }
        } else {
            // random access, decrease block size to minimum
            setBlockBits(MIN_BLOCK_BITS);
        }
    }

    /**
     * A new array is allocated on every call, so the previous contents are dropped; locateBlock
     * refills it right after.
     */
    private void setBlockBits(int bits) {
        blockBits = bits;
        blockSize = 1 << blockBits;
        buffer = new byte[blockSize + HEADER_SIZE];
    }

    @Override
    public boolean isNearEnd() {
        // Example: fileLength 10,000, bufferStart 8,900 and blockSize 128 give 9,028, which is
        // above 9,000, so the end is near.
        return bufferStart + blockSize > fileLength - 1000;
    }

    protected int locateBlock(long offset) {
        if(offset >= bufferStart && offset < bufferStart + blockSize) {
            return (int) (offset - bufferStart);
        }

        // read buffer block
        long blockStart = offset & ~SMALL_BLOCK_MASK;
        adjustBlockBits(blockStart);

        // Near the end the array is cut to the bytes left in the file, so readFully does not run
        // past it. A block start beyond the file length gives a negative size and a ReadException.
        if(blockStart + buffer.length > fileLength) {
            // handle end of file
            blockSize = (int) (fileLength - blockStart);

            if(blockSize < 0) {
                throw new ReadException(new EOFException("reading less than 0 bytes at " + blockStart));
            }

            buffer = new byte[blockSize];
        }

        try {
            raf.seek(blockStart);
            raf.readFully(buffer);
        } catch(EOFException e) {
            throw new ReadException(e);
        } catch(IOException e) {
            e.printStackTrace();
        }
        // Recorded after loading, so later offsets in the same block hit without touching the
        // file.
        bufferStart = blockStart;
        return (int) (offset - bufferStart);
    }

    @Override
    public void close() {
        try {
            raf.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }
}
