/*
 * Heap-array buffer for FileIntCollection; a null array marks a collection that was flushed or
 * restored, which can then only be read from the file.
 */
package com.zendeno.core.util.filecollection;

import java.io.DataInput;
import java.io.IOException;

class MemoryIntCollection extends FileIntCollection {
    private int[] array;

    MemoryIntCollection(BlockStore blockStore, int blockId) {
        super(blockStore, blockId);
        this.array = new int[blockStore.getBlockSize()];
    }

    public MemoryIntCollection(BlockStore blockStore, DataInput input) throws IOException {
        super(blockStore, input);
    }

    @Override
    protected boolean isClosed() {
        return this.array == null;
    }

    @Override
    protected int get(int index) {
        return this.array[index];
    }

    @Override
    public boolean add(int val) {
        // The last slot is kept for the link, so 511 values fill a 512-int block and the next add
        // writes it.
        if (this.position == this.array.length - 1) {
            this.blockId = this.store.writeBlock(this.array, this.blockId, false);
            this.position = 0;
        }
        this.array[this.position++] = val;
        ++this.count;
        return true;
    }

    @Override
    public synchronized void flush() {
        if (this.array != null) {
            // -1 ends the chain; freeing afterwards makes isClosed true, so later flushes do
            // nothing.
            this.store.writeBlock(this.array, this.blockId, true);
            this.free();
        }
    }

    @Override
    void free() {
        this.array = null;
    }
}
