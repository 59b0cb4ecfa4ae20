/*
 * Stores long values per int id, offset by baseIndex, in int-sized or long-sized storage. getLong
 * and setLong turn an id into an offset, shift right on write and left on read, so values are kept
 * at a coarser scale. Subclasses supply only readRaw and writeRaw. Static factories pick the
 * storage from the byte width, the maximum value and the scale.
 */
package com.zendeno.core.array.memory;

import com.zendeno.core.memory.BitPackedCounter;
import com.zendeno.core.memory.BitUtil;
import com.zendeno.core.util.io.FileChecksums;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Arrays of {@code long} values indexed from a base index. Values are stored shifted right by a fixed amount,
 * either as {@code int}s or as raw {@code long}s.
 */

public abstract class IntResultArray implements AutoCloseable {
    protected static final long MAX_UINT32 = (1L << 32) - 1;

    protected final int baseIndex;
    protected final int count;
    protected final int shift;

    protected abstract long readRaw(int offset);
    protected abstract void writeRaw(int offset, long value);

    /**
     * The shown subclasses size their storage to count, so ids from baseIndex to baseIndex + count
     * - 1 map to offsets 0 to count - 1.
     */
    public long getLong(int nodeId) {
        return readRaw(nodeId - baseIndex) << shift;
    }

    public void setLong(int nodeId, long value) {
        // Bits below the shift are dropped. With shift 3, storing 100 keeps 12, and getLong then
        // returns 96.
        long raw = value >>> shift;
        writeRaw(nodeId - baseIndex, raw);
    }

    /*
     * constructors and helpers
     */

    protected IntResultArray(int baseIndex, int count, int shift) {
        this.baseIndex = baseIndex;
        this.count = count;
        this.shift = shift;
    }

    public static IntResultArray create(int baseIndex, int count, long maxValue, int valueScale) {
        // Uses 8-byte storage when the scaled maximum does not fit in an unsigned 32-bit value.
        // That path passes a scale of 1 so no shift applies, because createRaw rejects shifted
        // long storage.
        if ((maxValue / valueScale) > MAX_UINT32) {
            return createRaw(baseIndex, count, 8, 1, /*shadow=*/ true);
        } else {
            return createRaw(baseIndex, count, 4, valueScale, /*shadow=*/ true);
        }
    }

    public static IntResultArray createPacked(int baseIndex, int count, int valueScale) {
        int shift = BitUtil.log2(valueScale);
        return new SerializedLongArray(baseIndex, count, shift);
    }

    /**
     * bpe 4 selects the shadow or the packed int class. Any other bpe gives long storage, which is
     * allowed only with shift 0.
     */
    public static IntResultArray createRaw(int baseIndex, int count, int bpe, int valueScale, boolean shadow) {
        int shift = BitUtil.log2(valueScale);
        IntResultArray ica;
        if (bpe == 4) {
            if (shadow) {
                ica = new NativeIntArray(baseIndex, count, shift);
            } else {
                ica = new PackedIntArray(baseIndex, count, shift);
            }
        } else if (shift > 0) {
            throw new IllegalArgumentException("shift for long values");
        } else {
            ica = new NativeLongArray(baseIndex, count);
        }
        return ica;
    }

    /**
     * The base versions of getLength, clear, save and load throw UnsupportedOperationException;
     * only subclasses that override them support these operations.
     */
    public long getLength() {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() {
        // nothing to release by default
    }

    public static IntResultArray createSerialized(int baseIndex, int count, int bpe) {
        return new NativeSparseIntArray(baseIndex, count, bpe);
    }

    public void save(File file) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void load(File file) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Direct {@code int} to {@code long} mapping. Stores values as raw {@code int}s.
     */
    private static class PackedIntArray extends IntResultArray {
        private final IntArray storage;

        protected PackedIntArray(int baseIndex, int count, int shift) {
            super(baseIndex, count, shift);
            storage = new IntArray.CleanableIntArray(count);
        }

        @Override
        protected long readRaw(int offset) {
            // The int is sign-extended, so raw values above Integer.MAX_VALUE, which the cast in
            // writeRaw wraps, read back negative.
            int raw = storage.getInt(offset);
            return raw;
        }

        @Override
        protected void writeRaw(int offset, long raw) {
            storage.setInt(offset, (int)raw);
        }

        @Override
        public void close() {
            storage.close();
        }

        @Override
        public void save(File file) throws IOException {
            storage.saveTo(file);
        }

        @Override
        public void load(File file) throws IOException {
            storage.loadFrom(file);
        }
    }

    /**
     * Codes values with a {@link BitPackedCounter}.
     */
    private static class SerializedLongArray extends IntResultArray {
        private final BitPackedCounter codec;
        private final IntArray storage;

        protected SerializedLongArray(int baseIndex, int count, int shift) {
            super(baseIndex, count, shift);
            codec = new BitPackedCounter();
            storage = new IntArray.CleanableIntArray(count);
        }

        @Override
        protected long readRaw(int offset) {
            // The codec decodes using both the slot offset and the stored int, so codec state and
            // storage must stay in step.
            long result = codec.decodeUnsigned(offset, storage.getInt(offset));
            return result;
        }

        @Override
        protected void writeRaw(int offset, long raw) {
            int encoded = codec.encodeInt(offset, raw);
            storage.setInt(offset, encoded);
        }

        @Override
        public void close() {
            storage.close();
        }

        @Override
        public void save(File file) throws IOException {
            storage.saveTo(file);

            // Codec state is appended after the storage bytes by opening the file in append mode.
            // load expects exactly this order.
            DataOutputStream oos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file, true)));
            codec.writeTo(oos);
            oos.close();
        }

        @Override
        public void load(File file) throws IOException {
            // The value loadFrom returns is used as the byte count to skip, so the codec is read
            // from just after the storage data.
            long offs = storage.loadFrom(file);

            FileInputStream fis = new FileInputStream(file);
            if (FileChecksums.skipFully(fis, offs) != offs) {
                throw new IOException("could not seek " + offs + " in " + file);
            }
            DataInputStream ois = new DataInputStream(new BufferedInputStream(fis));
            codec.readFrom(ois);
            ois.close();
        }
    }
}
