/*
 * Buffers values in blocks like the heap collection, but the buffer is one zeroed native block of
 * blockSize * 4 bytes, and an address of 0 marks it as freed.
 */
package com.zendeno.core.util.filecollection;

import com.zendeno.core.memory.NativeMemory;

class NativeIntCollection extends FileIntCollection {
    private long address;
    private final int blockSize;

    NativeIntCollection(BlockStore store, int id) {
        super(store, id);
        this.blockSize = store.getBlockSize();
        this.address = NativeMemory.allocateZeroed(this.blockSize << 2);
    }

    @Override
    public boolean add(int val) {
        this.checkOpen();
        // Slot blockSize - 1 is reserved for the link that writeNativeBlock stores.
        if (this.position == this.blockSize - 1) {
            this.blockId = this.store.writeNativeBlock(this.address, this.blockId, false);
            this.position = 0;
        }
        // position << 2 turns an int index into a byte offset; for example, index 5 is byte 20.
        NativeMemory.putInt(this.address + (long)(this.position++ << 2), val);
        ++this.count;
        return true;
    }

    @Override
    public synchronized void flush() {
        if (this.address != 0) {
            // Writes the final block, ending the chain with -1, then releases the native memory.
            this.store.writeNativeBlock(this.address, this.blockId, true);
            this.free();
        }
    }

    @Override
    protected int get(int index) {
        this.checkOpen();
        return NativeMemory.readInt(this.address + (long)(index << 2));
    }

    private void checkOpen() {
        // Adding to or reading the buffer after a flush or close fails here.
        if (this.address == 0) throw new IllegalStateException("buffer already closed");
    }

    @Override
    public int size() {
        return this.count;
    }

    @Override
    protected boolean isClosed() {
        return this.address == 0;
    }

    @Override
    synchronized void free() {
        // The guard keeps a second free, from flush and then close, from releasing the same memory
        // twice.
        if (this.address != 0) {
            NativeMemory.free(this.address);
            this.address = 0;
        }
    }
}
