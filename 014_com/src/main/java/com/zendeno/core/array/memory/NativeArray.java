/*
 * Owns or wraps a block of native memory holding length rows of dimensions elements each; the
 * subclass supplies the element size, and byteSize keeps the total. The memory is allocated
 * zeroed, filled from a file through ArrayFileIO, or adopted from an existing address. close frees
 * it once and zeroes the address. resize and copyRange build new arrays through the createView and
 * allocate hooks, and resize hands its memory over to the returned array.
 */
package com.zendeno.core.array.memory;

import com.zendeno.core.memory.NativeMemory;

import java.io.File;
import java.io.IOException;

public abstract class NativeArray<T extends NativeArray> implements AutoCloseable {
    /**
     * Read once at class load; when it is false, subclass accessors skip checkOffset entirely.
     */
    protected static final boolean CHECK_BOUNDS = Boolean.getBoolean("zendeno.checkDirectBounds");

    protected final long length;

    protected final int dimensions;

    // start address
    protected long address;
    // byte size
    protected final long byteSize;

    protected abstract int elementSize();

    protected abstract T allocate(long length);

    protected abstract T createView(long length, long address);

    /**
     * elementSize runs before the subclass constructor body, so it must not depend on instance
     * fields. A length of zero leaves address at 0 with nothing allocated.
     */
    public NativeArray(int dimensions, long length) {
        this.length = length;
        this.dimensions = dimensions;
        this.byteSize = length * dimensions * elementSize();
        validate();
        if (length > 0) {
            address = NativeMemory.allocateZeroed(byteSize);
        }
    }

    public NativeArray(int dimensions, long length, File file) throws IOException {
        this.length = length;
        this.dimensions = dimensions;
        this.byteSize = length * dimensions * elementSize();
        validate();
        if (length > 0) {
            address = NativeMemory.allocate(byteSize);
            ArrayFileIO.readInto(file, address, byteSize);
        }
    }

    /**
     * Adopts the given address without allocating anything; calling close on this array will free
     * it.
     */
    public NativeArray(int dimensions, long length, long address) {
        this.length = length;
        this.dimensions = dimensions;
        this.byteSize = length * dimensions * elementSize();
        this.address = address;
        validate();
    }

    private void validate() {
        if (length < 0) {
            throw new IllegalArgumentException("length: " + length);
        }
        if (dimensions < 1) {
            throw new IllegalArgumentException("dimensions: " + dimensions);
        }
    }

    public long loadFrom(File file) throws IOException {
        final long bytyesWritten = length * dimensions * elementSize();
        ArrayFileIO.readInto(file, address, bytyesWritten);
        return bytyesWritten;
    }

    public void saveTo(File file) throws IOException {
        ArrayFileIO.writeFrom(file, address, byteSize);
    }

    public long  getLength() {
        return length;
    }

    public int getDimensions() {
        return dimensions;
    }

    /**
     * Failures from free are printed rather than thrown. Zeroing the address makes later calls do
     * nothing, so the block is freed at most once.
     */
    @Override
    public synchronized void close() {
        if (address > 0) {
            try {
                NativeMemory.free(address);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            address = 0;
        }
    }

    public void clear() {
        if (address > 0) {
            NativeMemory.fill(address, byteSize, (byte) 0);
        }
    }

    public long getAddress() {
        return address;
    }

    /**
     * Growing reallocates from byteSize to the new byte size; for example, 10 one-column ints go
     * from 40 to 60 bytes at length 15. In every case this array's address is cleared, so only the
     * returned view owns and frees the memory, and this array must not be used again.
     */
    public synchronized T resize(long newLength) {
        final long addr;
        if (newLength == length) {
            addr = address;
        } else if (newLength < length) {
            throw new IllegalArgumentException(newLength + " < " + length);
        } else {
            addr = NativeMemory.reallocate(address, byteSize, newLength * dimensions * elementSize());
        }
        // the memory now belongs to the returned array
        address = 0;
        return createView(newLength, addr);
    }

    /**
     * fromIndexInclusive must be below length, so any call on an empty array throws. Equal bounds
     * give an empty copy and no memory is copied.
     */
    public T copyRange(int fromIndexInclusive, int toIndexExclusive) {
        if (fromIndexInclusive < 0 || fromIndexInclusive >= length) {
            throw new ArrayIndexOutOfBoundsException("fromIndexInclusive: " + fromIndexInclusive + ", " + length);
        }
        if (toIndexExclusive < 0 || toIndexExclusive > length) {
            throw new ArrayIndexOutOfBoundsException("toIndexExclusive: " + toIndexExclusive + ", " + length);
        }
        if (toIndexExclusive < fromIndexInclusive) {
            throw new ArrayIndexOutOfBoundsException(
                    "toIndexExclusive < fromIndexInclusive: " + toIndexExclusive + ", " + fromIndexInclusive);
        }
        final NativeArray array = allocate(toIndexExclusive - fromIndexInclusive);
        if (array.length > 0) {
            // Source offset and size in bytes: for 2 int columns, rows 3 to 5 start at 2*4*3 = 24
            // and copy 2*2*4 = 16 bytes.
            NativeMemory.copyMemory(address + (dimensions * elementSize() * fromIndexInclusive),
                    array.address, array.length * dimensions * elementSize());
        }
        return (T) array;
    }

    /**
     * An access of len bytes must end within byteSize: with 40 bytes and len 4, offsets 0 to 36
     * pass. A freed array is reported only after the range checks.
     */
    protected void checkOffset(int index, long row, long offset, int len) {
        if (offset < 0) {
            throw new IllegalArgumentException("offset: " + offset);
        }
        if (offset > byteSize - len) {
            throw new IllegalArgumentException("offset: " + offset + " > " + (byteSize - len) + ", " + index + ", " + row + ", " + dimensions + ", " + length);
        }
        if (address == 0) {
            throw new IllegalStateException("array already freed");
        }
    }
}
