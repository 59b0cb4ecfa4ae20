/*
 * Owns a block of native memory that holds length elements, each of dimensions components of a
 * fixed size given by the subclass. A new array is zero-filled, loaded from a file, or wraps an
 * address it is handed; every path records totalBytes as length * dimensions * elementSize.
 * Ownership moves through resize, which clears this object's address and hands the block to a view
 * built by allocateView. slice copies into a fresh allocation from allocate. close frees the block
 * once and marks the array freed with address 0.
 */
package com.zendeno.core.offheap;

import com.zendeno.core.memory.NativeMemory;

import java.io.File;
import java.io.IOException;

public abstract class NativeArray<T extends NativeArray> implements AutoCloseable {
    /**
     * Read once from the system property zendeno.checkDirectBounds; when false, subclass accessors
     * never call checkAccess.
     */
    protected static final boolean checkBounds = Boolean.getBoolean("zendeno.checkDirectBounds");

    protected final long length;
    protected final int dimensions;
    protected final long totalBytes;

    protected long address;

    protected abstract int elementSize();

    protected abstract T allocate(long newSize);

    protected abstract T allocateView(long newSize, long address);

    /**
     * elementSize is called during construction, so subclasses must return a value that does not
     * depend on their own fields. A length of 0 allocates nothing and leaves address at 0.
     */
    public NativeArray(int dimensions, long length) {
        this.length = length;
        this.dimensions = dimensions;
        this.totalBytes = length * dimensions * elementSize();

        checkArguments();

        if (length > 0)
            address = NativeMemory.allocateZeroed(totalBytes);
    }

    /**
     * The block is allocated without zeroing, because the file contents overwrite it.
     */
    public NativeArray(int dimensions, long length, File file) throws IOException {
        this.length = length;
        this.dimensions = dimensions;
        this.totalBytes = length * dimensions * elementSize();

        checkArguments();

        if (length > 0) {
            address = NativeMemory.allocate(totalBytes);
            NativeFiles.restore(file, address, totalBytes);
        }
    }

    /**
     * Wraps an existing block without allocating; the new object takes over freeing it.
     */
    public NativeArray(int dimensions, long length, long address) {
        this.length = length;
        this.dimensions = dimensions;
        this.totalBytes = length * dimensions * elementSize();
        this.address = address;

        checkArguments();
    }

    private void checkArguments() {
        if (length < 0)
            throw new IllegalArgumentException("length: " + length);
        if (dimensions < 1)
            throw new IllegalArgumentException("dimensions: " + dimensions);
    }

    public long save(File file) throws IOException {
        long size = length * dimensions * elementSize();
        NativeFiles.save(file, address, size);
        return size;
    }

    public void restore(File file) throws IOException {
        NativeFiles.restore(file, address, totalBytes);
    }


    public long getLength() {
        return length;
    }

    public int getDimensions() {
        return dimensions;
    }


    /**
     * Freeing errors are printed rather than thrown. The address is cleared either way, so a
     * second close does nothing.
     */
    @Override
    public synchronized void close() {
        if (address > 0) {
            try {
                NativeMemory.free(address);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            address = 0L;
        }
    }

    public void clear() {
        fill((byte) 0x00);
    }

    /**
     * Sets every byte of the block, so for multi-byte types the value repeats in each byte; an
     * array with address 0 is skipped.
     */
    public void fill(byte value) {
        if (address > 0) {
            NativeMemory.fill(address, totalBytes, value);
        }
    }

    public long getAddress() {
        return address;
    }

    /**
     * An equal length keeps the same block, and a larger one reallocates it to newLength *
     * dimensions * elementSize bytes. In both cases this object ends up with address 0 and the
     * returned view owns the memory. A smaller length is rejected.
     */
    public synchronized T resize(long newLength) {
        long address;
        if (newLength == length) {
            address = this.address;
        } else if (newLength < length) {
            throw new IllegalArgumentException(newLength + " < " + length);
        } else {
            address = NativeMemory.reallocate(this.address, totalBytes, newLength * dimensions * elementSize());
        }
        // the memory now belongs to the returned array
        this.address = 0L;
        return allocateView(newLength, address);
    }

    /**
     * Makes an independent copy of elements fromIndex up to toIndex, not a view; an empty range
     * allocates an empty array and copies nothing.
     */
    public T slice(int fromIndex, int toIndex) {
        if (fromIndex < 0 || fromIndex >= length) {
            throw new ArrayIndexOutOfBoundsException("fromIndexInclusive: " + fromIndex + ", " + length);
        }
        if (toIndex < 0 || toIndex > length) {
            throw new ArrayIndexOutOfBoundsException("toIndexExclusive: " + toIndex + ", " + length);
        }
        if (toIndex < fromIndex) {
            throw new ArrayIndexOutOfBoundsException("toIndexExclusive < fromIndexInclusive: " + toIndex + ", " + fromIndex);
        }
        NativeArray slice = allocate(toIndex - fromIndex);
        if (slice.length > 0)
            NativeMemory.copyMemory(address + dimensions * elementSize() * fromIndex, slice.address, slice.length * dimensions * elementSize());
        return (T) slice;
    }

    /**
     * The whole access must lie inside the block. For 10 one-dimensional ints, totalBytes is 40,
     * so an offset of 36 passes and 40 fails. A freed array fails even when the offset is valid.
     */
    protected void checkAccess(int index, long element, long offset, int size) {
        if (offset < 0L)
            throw new IllegalArgumentException("offset: " + offset);
        if (offset > totalBytes - size)
            throw new IllegalArgumentException("offset: " + offset + " > " + (totalBytes - size) + ", " + index + ", " + element + ", " + dimensions + ", " + length);
        if (this.address == 0L)
            throw new IllegalStateException("array already freed");
    }
}
