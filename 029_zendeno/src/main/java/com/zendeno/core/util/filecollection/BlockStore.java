/*
 * Stores many growable int collections in one file split into fixed-size blocks of ints, where the
 * last int of each block holds the index of the collection's next block, or -1 at the end of its
 * chain. Collections fill a buffer of one block in memory. Each full block is written at offset 4
 * * blockSize * index, and a fresh index is taken from one shared counter, so blocks of different
 * collections interleave in the file. finish flushes every collection, appends the block size as a
 * trailer and reopens the file read-only; open reads that trailer back. The shared byte buffer and
 * file position mean block reads and writes must not overlap across threads.
 */
package com.zendeno.core.util.filecollection;

import com.zendeno.agent.AgentEnvironment;
import it.unimi.dsi.fastutil.ints.IntCollection;
import com.zendeno.core.memory.NativeMemory;
import com.zendeno.core.util.fileio.ReadException;

import java.io.DataInput;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class BlockStore implements AutoCloseable {
    /**
     * These base offsets let NativeMemory copy raw array contents between an int block and the
     * byte buffer.
     */
    private static final int byteBase = NativeMemory.arrayBaseOffset(byte[].class);
    private static final int intBase = NativeMemory.arrayBaseOffset(int[].class);
    /**
     * Block size in ints; it can be overridden with the system property
     * zendeno.fileCollectionBlockSize.
     */
    public static final int defaultBlockSize = Integer.getInteger("zendeno.fileCollectionBlockSize", 512);
    public static final int INT_BYTES = 4;
    private final File file;
    private final boolean useNativeMemory;
    private RandomAccessFile raf;
    /**
     * Next free block index; each call to nextBlockIndex hands out one index and moves the counter
     * on.
     */
    private int blockCount = 0;
    private final int blockSize;
    /**
     * Holds exactly one block in bytes (blockSize * 4) and is reused for every block read and
     * write.
     */
    private final byte[] buffer;
    private boolean cleanupOnClose;
    private final List<FileIntCollection> collections = new ArrayList<>();
    private boolean finished;

    public static BlockStore create(File file, int maxSetSize, boolean nativeMem) throws FileNotFoundException {
        // Deleting first makes the store start from an empty file rather than from old blocks.
        file.delete();
        return new BlockStore(file, maxSetSize, nativeMem);
    }

    public static BlockStore createDefault() throws IOException {
        return createTemp("jco", false);
    }

    public static BlockStore createTemp(String prefix, boolean nativeMem) throws IOException {
        File temp = File.createTempFile(prefix, ".dat", AgentEnvironment.getTempDir());
        // The temp file is removed when the store is closed.
        return new BlockStore(temp, defaultBlockSize, nativeMem).setDeleteOnClose(true);
    }

    public static BlockStore createSynchronized(File file, int maxSetSize, boolean nativeMem) throws FileNotFoundException {
        file.delete();
        return new SynchronizedBlockStore(file, maxSetSize, nativeMem);
    }

    public static BlockStore open(File blockFile) throws IOException {
        return new BlockStore(blockFile);
    }

    public static BlockStore openSynchronized(File file) throws IOException {
        return new SynchronizedBlockStore(file);
    }

    protected BlockStore(File file, int maxSetSize, boolean nativeMem) throws FileNotFoundException {
        this.file = file;
        this.useNativeMemory = nativeMem;
        this.blockSize = maxSetSize;
        // For example, a block size of 512 gives a 2048-byte buffer.
        this.buffer = new byte[maxSetSize * 4];
        this.raf = new RandomAccessFile(file, "rw");
    }

    protected BlockStore(File file) throws IOException {
        this.file = file;
        this.useNativeMemory = false;
        // The file is read-only and must have been finished, because its trailer supplies the
        // block size.
        this.raf = new RandomAccessFile(file, "r");
        // the block size is stored as the last int of a finished file
        this.raf.seek(this.raf.length() - 4);
        this.blockSize = this.raf.readInt();
        this.buffer = new byte[this.blockSize * 4];
        // Marking the store finished makes finish a no-op, so nothing is appended to the read-only
        // file.
        this.finished = true;
    }

    public BlockStore setDeleteOnClose(boolean del) {
        this.cleanupOnClose = del;
        return this;
    }

    public IntCollection newCollection() {
        // The collection's first block gets a fresh index, which becomes its id.
        FileIntCollection res = this.useNativeMemory ? new NativeIntCollection(this, this.nextBlockIndex()) : new MemoryIntCollection(this, this.nextBlockIndex());
        this.collections.add(res);
        return res;
    }

    public IntCollection readCollection(DataInput dis) throws IOException {
        // A collection restored from its id and count has no buffer, so it can only iterate over
        // blocks already in the file.
        MemoryIntCollection res = new MemoryIntCollection(this, dis);
        this.collections.add(res);
        return res;
    }

    public synchronized void finish() throws IOException {
        if (!this.finished) {
            this.finished = true;
            for (FileIntCollection c : this.collections) {
                // Each flush writes the collection's last, partial block with -1 as its link.
                c.flush();
            }
            // The trailer goes after the last block in the file; open reads it from the final four
            // bytes.
            this.raf.seek(this.raf.length());
            this.raf.writeInt(this.blockSize);
            this.raf.close();
            this.raf = new RandomAccessFile(this.file, "r");
        }
    }

    public File getFile() {
        return this.file;
    }

    @Override
    public synchronized void close() throws IOException {
        try {
            for (FileIntCollection collection : this.collections) {
                // Collections are freed first, which drops heap buffers and releases native memory
                // even if closing the file fails.
                collection.free();
            }
            if (this.raf != null) {
                try {
                    this.raf.close();
                }
                finally {
                    if (this.cleanupOnClose) {
                        this.file.delete();
                    }
                }
            }
        }
        finally {
            // A second close then skips the file, and freeing collections that are already freed
            // does nothing.
            this.raf = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.close();
    }

    protected int nextBlockIndex() {
        return this.blockCount++;
    }

    protected int writeBlock(int[] block, int kind, boolean isLast) {
        try {
            // the last slot links to the next block, -1 marks the end
            int constant = isLast ? -1 : this.nextBlockIndex();
            block[this.blockSize - 1] = constant;
            // The raw copy keeps the int array's in-memory byte layout.
            NativeMemory.copyArray(block, intBase, this.buffer, byteBase, this.buffer.length);
            // With 512-int blocks, block index 3 is written at byte 4 * 512 * 3 = 6144.
            this.raf.seek(4L * this.blockSize * kind);
            this.raf.write(this.buffer);
            // Callers keep the returned index as the block their next values go to.
            return constant;
        }
        catch (IOException e) {
            throw new ReadException(e);
        }
    }

    protected void readBlock(int[] block, int kind) {
        try {
            this.raf.seek(4L * this.blockSize * kind);
            this.raf.readFully(this.buffer);
            NativeMemory.copyArray(this.buffer, byteBase, block, intBase, this.buffer.length);
        }
        catch (IOException e) {
            throw new ReadException(e);
        }
    }

    protected int writeNativeBlock(long block, int kind, boolean isLast) {
        try {
            int constant = isLast ? -1 : this.nextBlockIndex();
            // With 512-int blocks the link sits at byte offset 511 * 4 = 2044 of the native block.
            NativeMemory.putInt(block + (long)((this.blockSize - 1) * 4), constant);
            // A null base object means block is an absolute native address.
            NativeMemory.copyArray(null, block, this.buffer, byteBase, this.buffer.length);
            this.raf.seek(4L * this.blockSize * kind);
            this.raf.write(this.buffer);
            return constant;
        }
        catch (IOException e) {
            throw new ReadException(e);
        }
    }

    protected void readNativeBlock(long block, int kind) {
        try {
            this.raf.seek(4L * this.blockSize * kind);
            this.raf.readFully(this.buffer);
            // Fills the native block at that address with the bytes read from the file.
            NativeMemory.copyArray(this.buffer, byteBase, null, block, this.buffer.length);
        }
        catch (IOException e) {
            throw new ReadException(e);
        }
    }

    int getBlockSize() {
        return this.blockSize;
    }
}
