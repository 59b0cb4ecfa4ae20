package com.zendeno.core.storage.buffer;

import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.util.fileio.ReadException;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

/**
 * The byte range from start to end of the file mapped into memory; offsets count from start and
 * multi-byte values are big-endian, as in the heap dump.
 */
class MappedBuffer extends AbstractBuffer {

    private static final ValueLayout.OfLong LONG = ValueLayout.JAVA_LONG_UNALIGNED.withOrder(ByteOrder.BIG_ENDIAN);
    private static final ValueLayout.OfInt INT = ValueLayout.JAVA_INT_UNALIGNED.withOrder(ByteOrder.BIG_ENDIAN);
    private static final ValueLayout.OfShort SHORT = ValueLayout.JAVA_SHORT_UNALIGNED.withOrder(ByteOrder.BIG_ENDIAN);
    private static final ValueLayout.OfChar CHAR = ValueLayout.JAVA_CHAR_UNALIGNED.withOrder(ByteOrder.BIG_ENDIAN);
    private static final ValueLayout.OfDouble DOUBLE = ValueLayout.JAVA_DOUBLE_UNALIGNED.withOrder(ByteOrder.BIG_ENDIAN);
    private static final ValueLayout.OfFloat FLOAT = ValueLayout.JAVA_FLOAT_UNALIGNED.withOrder(ByteOrder.BIG_ENDIAN);

    /**
     * Within this many bytes of the end, isNearEnd reports true.
     */
    private static final long NEAR_END = 1000;

    private final Arena arena;
    private final MemorySegment segment;

    MappedBuffer(File file, long start, long end, AbstractHeapAnalysis snapshot) throws IOException {
        super(file, snapshot);
        length = end - start;
        arena = Arena.ofShared();
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
            segment = channel.map(FileChannel.MapMode.READ_ONLY, start, length, arena);
        } catch (IOException | RuntimeException e) {
            arena.close();
            throw e;
        }
    }

    private void check(long offset, long size) {
        if (offset < 0 || offset + size > length) {
            throw new ReadException(new EOFException("reading " + size + " bytes at " + offset + " of " + length));
        }
    }

    @Override
    public int getIntAt(long offset) {
        check(offset, 4);
        return segment.get(INT, offset);
    }

    @Override
    public long getLongAt(long offset) {
        check(offset, 8);
        return segment.get(LONG, offset);
    }

    @Override
    protected short getShortAt(long offset) {
        check(offset, 2);
        return segment.get(SHORT, offset);
    }

    @Override
    protected char getCharAt(long offset) {
        check(offset, 2);
        return segment.get(CHAR, offset);
    }

    @Override
    protected double getDoubleAt(long offset) {
        check(offset, 8);
        return segment.get(DOUBLE, offset);
    }

    @Override
    protected float getFloatAt(long offset) {
        check(offset, 4);
        return segment.get(FLOAT, offset);
    }

    @Override
    public byte getByteAt(long offset) {
        check(offset, 1);
        return segment.get(ValueLayout.JAVA_BYTE, offset);
    }

    @Override
    public void getBytesAt(long offset, byte[] bytes) {
        getBytesAt(offset, bytes, 0, bytes.length);
    }

    @Override
    public void getBytesAt(long offset, byte[] bytes, int start, int length) {
        check(offset, length);
        MemorySegment.copy(segment, ValueLayout.JAVA_BYTE, offset, bytes, start, length);
    }

    @Override
    public boolean isNearEnd() {
        return position > length - NEAR_END;
    }

    @Override
    public void close() {
        arena.close();
    }
}
