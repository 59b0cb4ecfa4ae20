/*
 * Buffers one block of ints on the heap, sized to the store's block length. Each time the block
 * fills it is written to the IntBlockFile, and writing continues in the block id the store
 * returns.
 */
package com.zendeno.core.util.collections.file;

import java.io.DataInput;
import java.io.IOException;

/**
 * An int collection with an implementation close to ordinary memory buffers.
 */
class MemoryIntCollection extends IntCollection {
    private int[] values;

    MemoryIntCollection(IntBlockFile store, int startBlock) {
        super(store, startBlock);
        values = new int[store.getBlockLength()];
    }

    public MemoryIntCollection(IntBlockFile store, DataInput in) throws IOException {
        super(store, in);
    }

    @Override
    protected boolean isReleased() {
        return values == null;
    }

    @Override
    protected int readAt(int idx) {
        return values[idx];
    }

    @Override
    public boolean add(int x) {
        // The last slot is kept for the next-block id. With block length 512, the 512th add writes
        // out 511 values and restarts at slot 0.
        if (blockPos == values.length - 1) {
            currentBlock = store.writeBlock(values, currentBlock, false);
            blockPos = 0;
        }
        values[blockPos++] = x;
        size++;
        return true;
    }

    @Override
    public synchronized void flush() {
        if (values != null) {
            store.writeBlock(values, currentBlock, true);
            release();
        }
    }

    @Override
    void release() {
        values = null;
    }
}
