/*
 * A BlockStore variant whose overridden public and block I/O methods lock on the store instance.
 * Collections used from different threads therefore cannot interleave seeks on the shared file or
 * overwrite the shared byte buffer. The constructors only pass their arguments through, and each
 * override adds the lock and delegates to the base method.
 */
package com.zendeno.core.util.filecollection;

import it.unimi.dsi.fastutil.ints.IntCollection;

import java.io.DataInput;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

class SynchronizedBlockStore extends BlockStore {
    SynchronizedBlockStore(File file, int maxSetSize, boolean nativeMem) throws FileNotFoundException {
        super(file, maxSetSize, nativeMem);
    }

    SynchronizedBlockStore(File file) throws IOException {
        super(file);
    }

    @Override
    public synchronized IntCollection newCollection() {
        return super.newCollection();
    }

    @Override
    public synchronized IntCollection readCollection(DataInput dis) throws IOException {
        return super.readCollection(dis);
    }

    @Override
    public synchronized void finish() throws IOException {
        super.finish();
    }

    @Override
    public synchronized void close() throws IOException {
        super.close();
    }

    /**
     * The lock keeps two collections from getting the same block index from the counter.
     */
    @Override
    protected synchronized int nextBlockIndex() {
        return super.nextBlockIndex();
    }

    @Override
    protected synchronized int writeBlock(int[] block, int kind, boolean isLast) {
        return super.writeBlock(block, kind, isLast);
    }

    @Override
    protected synchronized void readBlock(int[] block, int index) {
        super.readBlock(block, index);
    }

    @Override
    protected synchronized int writeNativeBlock(long block, int kind, boolean isLast) {
        return super.writeNativeBlock(block, kind, isLast);
    }

    @Override
    protected synchronized void readNativeBlock(long block, int index) {
        super.readNativeBlock(block, index);
    }
}
