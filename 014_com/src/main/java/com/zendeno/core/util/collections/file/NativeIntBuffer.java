/*
 * Follows the heap collection's block-chaining write path, but keeps the current block in zeroed
 * native memory of blockLength * 4 bytes, accessed through NativeMemory.
 */
package com.zendeno.core.util.collections.file;

import com.zendeno.core.memory.NativeMemory;

/**
 * An int collection with an implementation close to native storage without building on ordinary, garbage collected
 * buffers.
 */
class NativeIntBuffer extends IntCollection {
    /**
     * Zero marks a freed buffer; add and readAt then throw IllegalStateException through
     * ensureOpen.
     */
    private long address;
    private final int blockLength;

    NativeIntBuffer(IntBlockFile store, int startBlock) {
        super(store, startBlock);
        this.blockLength = store.getBlockLength();
        address = NativeMemory.allocateZeroed(blockLength * 4);
    }

    @Override
    public boolean add(int x) {
        ensureOpen();
        // The final int of the block is left for the next-block id that the store writes.
        if (blockPos == blockLength - 1) {
            currentBlock = store.writeBlock(address, currentBlock, false);
            blockPos = 0;
        }
        NativeMemory.putInt(address + blockPos++ * 4, x);
        size++;
        return true;
    }

    @Override
    public synchronized void flush() {
        if (address != 0) {
            // Writes the last block with a next id of -1, then frees the native memory, so later
            // flushes do nothing.
            store.writeBlock(address, currentBlock, true);
            release();
        }
    }

    @Override
    protected int readAt(int idx) {
        ensureOpen();
        return NativeMemory.getInt(address + idx * 4);
    }

    private void ensureOpen() {
        if (address == 0) throw new IllegalStateException("buffer already closed");
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    protected boolean isReleased() {
        return address == 0;
    }

    @Override
    synchronized void release() {
        // This check means repeated release calls free the memory only once.
        if (address != 0) {
            NativeMemory.free(address);
            address = 0;
        }
    }
}
