package com.zendeno.core.util.collections.file;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.core.memory.NativeMemory;
import java.io.UncheckedIOException;
import com.zendeno.core.util.collections2.IntSequence;

import java.io.DataInput;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Works like a disk-backed linked list of data blocks with integers as data items. The last element of each data
 * block holds the id of the next data block of the same collection, so that this is effectively a chain of blocks as in
 * {@link IntCollection}.
 *
 * <p>The implementation is not fully thread-safe.</p>
 */
public class IntBlockFile implements AutoCloseable {

    private static final int byteArrayType = NativeMemory.arrayBaseOffset(byte[].class);

    private static final int intArrayType = NativeMemory.arrayBaseOffset(int[].class);

    /**
     *  The default number of integers that are encoded in the blocks of a collection. It can be set with the
     *  system property "zendeno.fileCollectionBlockSize".
     */
    public static final int defaultBlockSize = Integer.getInteger("zendeno.fileCollectionBlockSize", 512);

    /**
     * Number of bytes per int.
     */
    public static final int intBytes = 4;

    private final File file;
    private final boolean useNative;
    private RandomAccessFile raf;
    private int nextId = 0;
    private final int blockLength;
    private final byte[] buffer;
    private boolean deleteOnClose;
    private boolean finished;
    private final List<IntCollection> blocks = new ArrayList<IntCollection>();

    /**
     * Creates a new block store from an existing file. The file will be deleted.
     * @param file the file to start the block store with
     * @param blockLength the number of integers per block (last block element is reserved for linked list data block id)
     * @param useNative if true, buffers will be allocated in native memory (see {@link NativeMemory}); otherwise, ordinary heap memory
     * @return a new block file instance
     * @throws java.io.FileNotFoundException if the file cannot be opened
     */
    public static IntBlockFile create(File file, int blockLength, boolean useNative) throws FileNotFoundException {
        // Any existing file is deleted first, so the store always starts empty.
        file.delete();
        return new IntBlockFile(file, blockLength, useNative);
    }

    /**
     * Creates a new temporary file with default block size and heap allocation.
     * @return a new empty block file instance
     */
    public static IntBlockFile createTemporary() throws IOException {
        return createTemporaryNamed("jco", false);
    }

    /**
     * Creates a new temporary file with default block size.
     * @param prefix the name prefix for the temporary file (at least three characters)
     * @param useNative if true, buffers will be allocated in native memory (see {@link NativeMemory}); otherwise, ordinary heap memory
     * @return a new empty block file instance
     */
    public static IntBlockFile createTemporaryNamed(String prefix, boolean useNative) throws IOException {
        File file = File.createTempFile(prefix, ".dat",  AgentEnvironment.getTempDir());
        return new IntBlockFile(file, defaultBlockSize, useNative).setDeleteOnClose(true);
    }

    /**
     * Creates a new synchronized block file.
     * @param file the file to start the block store with
     * @param blockLength the number of integers per block (last block element is reserved for linked list data block id)
     * @param useNative if true, buffers will be allocated in native memory (see {@link NativeMemory}); otherwise, ordinary heap memory
     * @return a new block file instance
     * @throws java.io.FileNotFoundException if the file cannot be opened
     */
    public static IntBlockFile createSynchronized(File file, int blockLength, boolean useNative) throws FileNotFoundException {
        file.delete();
        return new SynchronizedIntBlockFile(file, blockLength, useNative);
    }

    /**
     * Opens a finished block file for reading.
     * @param file the block file
     * @return the finished block file
     */
    public static IntBlockFile open(File file) throws IOException {
        return new IntBlockFile(file);
    }

    /**
     * Opens a finished block file for reading with synchronized access.
     * @param file the block file
     * @return the finished block file
     */
    public static IntBlockFile openSynchronized(File file) throws IOException {
        return new SynchronizedIntBlockFile(file);
    }

    /**
     * Creates a new block store that writes to the given file.
     * @param file the file to start the block store with
     * @param blockLength the number of integers per block (last block element is reserved for linked list data block id)
     * @param useNative if true, buffers will be allocated in native memory
     * @throws java.io.FileNotFoundException if the file cannot be opened
     */
    protected IntBlockFile(File file, int blockLength, boolean useNative) throws FileNotFoundException {
        this.file = file;
        this.useNative = useNative;
        this.blockLength = blockLength;
        buffer = new byte[blockLength * 4];
        raf = new RandomAccessFile(file, "rw");
    }

    /**
     * Opens a finished block file.
     * @param file the block file
     */
    protected IntBlockFile(File file) throws IOException {
        this.file = file;
        this.useNative = false;
        raf = new RandomAccessFile(file, "r");
        // A finished file ends with the block length as its last int, written by finish.
        raf.seek(raf.length() - 4);
        blockLength = raf.readInt();
        buffer = new byte[blockLength * 4];
        finished = true;
    }

    public IntBlockFile setDeleteOnClose(boolean delete) {
        deleteOnClose = delete;
        return this;
    }

    public IntSequence newCollection() {
        // Native or heap buffering follows the mode chosen when the file was created.
        IntCollection collection = useNative ? new NativeIntBuffer(this, allocateId()) : new MemoryIntCollection(this, allocateId());
        blocks.add(collection);
        return collection;
    }

    /**
     * Restored collections always use heap buffers, whatever mode the file uses.
     */
    public IntSequence readCollection(DataInput in) throws IOException {
        MemoryIntCollection collection = new MemoryIntCollection(this, in);
        blocks.add(collection);
        return collection;
    }

    /**
     * Flushes all data to disk, so that it can be re-opened.
     * @throws IOException if an IO exception happens
     */
    public synchronized void finish() throws IOException {
        // Flushes all collections, then appends the block length, then reopens the file read-only
        // so open can read it back later.
        if (!finished) {
            finished = true;
            for (IntCollection collection : blocks) {
                collection.flush();
            }
            // The block length goes after the last block, past all the data.
            raf.seek(raf.length());
            raf.writeInt(blockLength);
            raf.close();
            raf = new RandomAccessFile(file, "r");
        }
    }

    public File getFile() {
        return file;
    }

    @Override
    public synchronized void close() throws IOException {
        // Releases all buffers before closing the file; the file is deleted only if deleteOnClose
        // was set, even when closing fails.
        try {
            for (IntCollection collection : blocks) {
                collection.release();
            }
            if (raf != null) {
                try {
                    raf.close();
                } finally {
                    if (deleteOnClose) {
                        file.delete();
                    }
                }
            }
        } finally {
            // Setting raf to null lets close be called again without error.
            raf = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    /**
     * Ids grow by one with each call and are never reused; both new collections and chained blocks
     * take them.
     */
    protected int allocateId() {
        return nextId++;
    }

    protected int writeBlock(int[] block, int id, boolean isFinal) {
        try {
            // -1 marks the end of the chain; otherwise a new id is reserved for the next block.
            int nextBlockId = isFinal ? -1 : allocateId();
            block[blockLength - 1] = nextBlockId;
            NativeMemory.copyArray(block, intArrayType, buffer, byteArrayType, buffer.length);
            // Block id times blockLength times 4 gives the byte offset; for example, id 3 with 512
            // ints is at offset 6144. The 4L keeps the product in long.
            raf.seek(4L * blockLength * id);
            raf.write(buffer);
            return nextBlockId;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected void readBlock(int[] block, int id) {
        try {
            raf.seek(4L * blockLength * id);
            raf.readFully(buffer);
            NativeMemory.copyArray(buffer, byteArrayType, block, intArrayType, buffer.length);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected int writeBlock(long address, int id, boolean isFinal) {
        try {
            int nextId = isFinal ? -1 : allocateId();
            // The next id goes into the last int slot of the native block, just as in the array
            // version.
            NativeMemory.putInt(address + (blockLength - 1) * 4, nextId);
            NativeMemory.copyArray(null, address, buffer, byteArrayType, buffer.length);
            raf.seek(4L * blockLength * id);
            raf.write(buffer);
            return nextId;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected void readBlock(long address, int id) {
        try {
            raf.seek(4L * blockLength * id);
            raf.readFully(buffer);
            NativeMemory.copyArray(buffer, byteArrayType, null, address, buffer.length);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    int getBlockLength() {
        return blockLength;
    }
}
