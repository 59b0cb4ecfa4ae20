/*
 * Overrides the collection, lifecycle and block I/O methods of IntBlockFile so that each holds
 * this object's lock. The base block reads and writes seek a shared RandomAccessFile and reuse one
 * byte buffer. If two threads interleaved their seek, copy and write steps, one block's bytes
 * could land at another block's position. With the lock, each block transfer and each id
 * allocation finishes before the next one starts.
 */
package com.zendeno.core.util.collections.file;

import com.zendeno.core.util.collections2.IntSequence;

import java.io.DataInput;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A block file whose operations are all synchronized.
 */
class SynchronizedIntBlockFile extends IntBlockFile {
    SynchronizedIntBlockFile(File file, int blockLength, boolean useNative) throws FileNotFoundException {
        super(file, blockLength, useNative);
    }

    SynchronizedIntBlockFile(File file) throws IOException {
        super(file);
    }

    @Override
    public synchronized IntSequence newCollection() {
        return super.newCollection();
    }

    @Override
    public synchronized IntSequence readCollection(DataInput in) throws IOException {
        return super.readCollection(in);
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
     * Keeps increments of nextId from racing, so two collections never get the same block id.
     */
    @Override
    protected synchronized int allocateId() {
        return super.allocateId();
    }

    @Override
    protected synchronized int writeBlock(int[] block, int id, boolean isFinal) {
        return super.writeBlock(block, id, isFinal);
    }

    @Override
    protected synchronized void readBlock(int[] block, int id) {
        super.readBlock(block, id);
    }

    @Override
    protected synchronized int writeBlock(long address, int id, boolean isFinal) {
        return super.writeBlock(address, id, isFinal);
    }

    @Override
    protected synchronized void readBlock(long address, int id) {
        super.readBlock(address, id);
    }
}
