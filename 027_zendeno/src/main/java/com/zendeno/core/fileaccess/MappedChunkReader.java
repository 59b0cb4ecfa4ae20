/*
 * Maps a file read-only as consecutive chunks of 2^chunkShift bytes. Each chunk extends 32 KiB
 * into the next one, so a value that starts near a chunk's end can still be read from a single
 * buffer. An offset splits into a chunk index (its high bits) and an offset within the chunk (its
 * low bits). All mapping happens in the constructor, and release drops the buffers.
 */
package com.zendeno.core.fileaccess;

import com.zendeno.core.data2.AbstractHeapReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

class MappedChunkReader extends FileAccess
{
    private static int CHUNK_SLACK = 32 * 1024;

    private long chunkSize;
    private int chunkMask;
    private int chunkShift;
    private MappedByteBuffer[] chunks;

    MappedChunkReader(File file, int chunkShift, AbstractHeapReader context)
            throws IOException {
        super(file, context);
        this.chunkShift = chunkShift;
        chunkSize = 1L << chunkShift;
        // With shift 24 the chunk size is 16777216 and the mask is 0xFFFFFF, so offset 0x1000010
        // maps to chunk 1 at offset 0x10.
        chunkMask = (int) (chunkSize - 1);

        FileChannel fc = new FileInputStream(file).getChannel();

        length = fc.size();

        // Ceiling division: 40 MiB with 16 MiB chunks gives 3 chunks, and an empty file gives
        // none.
        chunks = new MappedByteBuffer[(int) ((length + chunkSize - 1) / chunkSize)];

        for (int i = 0; i < chunks.length; i++) {
            long offset = (long) i * chunkSize;
            // Each chunk includes the slack, except the last one, which is cut at the end of the
            // file.
            long len = Math.min(chunkSize + CHUNK_SLACK, length - offset);

            chunks[i] = fc.map(FileChannel.MapMode.READ_ONLY, offset, len);
        }

        // Mappings stay valid after their channel is closed, so the channel is not kept open.
        fc.close();
    }

    public char charAt(long offset) {
        return chunks[chunkIndex(offset)].getChar(chunkOffset(offset));
    }

    public double doubleAt(long offset) {
        return chunks[chunkIndex(offset)].getDouble(chunkOffset(offset));
    }

    public float floatAt(long offset) {
        return chunks[chunkIndex(offset)].getFloat(chunkOffset(offset));
    }

    public int intAt(long offset) {
        return chunks[chunkIndex(offset)].getInt(chunkOffset(offset));
    }

    public long longAt(long offset) {
        return chunks[chunkIndex(offset)].getLong(chunkOffset(offset));
    }

    public short shortAt(long offset) {
        return chunks[chunkIndex(offset)].getShort(chunkOffset(offset));
    }

    public byte byteAt(long offset) {
        return chunks[chunkIndex(offset)].get(chunkOffset(offset));
    }

    public void readRangeAt(long offset, byte[] data, int off, int len) {
        int i = chunkIndex(offset);
        MappedByteBuffer chunk = chunks[i];
        int pos = chunkOffset(offset);
        chunk.position(pos);

        // A range that ends inside the chunk plus its slack is copied in one get. Otherwise it is
        // split at the chunk's nominal end. For example, with 16 MiB chunks, pos = size - 100 and
        // len 40000, 100 bytes come from this chunk and 39900 from the start of the next one.
        if (pos + len < chunkSize + CHUNK_SLACK) {
            chunk.get(data, off, len);
        } else {
            int n = (int) (chunkSize - pos);
            chunk.get(data, off, n);
            chunks[i + 1].position(0);
            chunks[i + 1].get(data, off + n, len - n);
        }
    }

    public synchronized void readBytesAt(long offset, byte[] data) {
        readRangeAt(offset, data, 0, data.length);
    }

    private int chunkIndex(long offset) {
        return (int) (offset >> chunkShift);
    }

    private int chunkOffset(long offset) {
        return (int) (offset & chunkMask);
    }

    /**
     * Drops the buffer references and requests a GC, since a mapping is released only when its
     * buffer is collected.
     */
    public void release() {
        chunks = null;
        System.gc();
        super.release();
    }

}
