/*
 * Open-addressing hash map from heap addresses to int values, held in one flat block of native
 * memory. Each entry is a key of entrySize bytes (4 or 8) followed by a 4-byte int value, so entry
 * n starts at n*(entrySize+4). A zero key marks an empty slot, which is why the block is allocated
 * zeroed and why get treats key 0 as absent. Subclasses implement probe to find or claim a slot
 * index, and put and get turn that index into a value position. reopen writes the table to a file,
 * frees the native block and returns a file-backed map of the same key width.
 */
package com.zendeno.core.snapshot.address;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.core.memory.NativeMemory;
import com.zendeno.core.snapshot.memory.file.MemoryFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class AddressMap {

    /**
     * Read once at class load from a system property; when true, every slot and value access
     * checks its byte position against byteSize.
     */
    protected static final boolean CHECK_BOUNDS = Boolean.getBoolean("zendeno.checkAddressBounds");

    protected final int entrySize;
    public final long byteSize;
    protected final Generation generation;
    protected long baseAddress;
    protected long lastKey;

    /**
     * A value size of 4 selects 4-byte keys; any other value selects 8-byte keys, and only that
     * variant uses the generation.
     */
    public static AddressMap create(int valueSize, Generation generation, int count) {
        return valueSize == 4 ? new IntAddressMap(count) : new LongAddressMap(count, generation);
    }

    public static AddressMap createFileBacked(int valueSize, Generation generation, File file, boolean createNew) throws FileNotFoundException {
        return valueSize == 4 ? new FileIntAddressMap(file, createNew) : new FileLongAddressMap(file, createNew, generation);
    }

    protected abstract long probe(long key, boolean readOnly) throws IOException;

    protected AddressMap(boolean fileBacked, long byteSize, int entrySize, Generation generation) {
        this.entrySize = entrySize;
        this.byteSize = byteSize;
        this.generation = generation;
    }

    /**
     * Number of entries that fit: for 8-byte keys and byteSize 1200 the stride is 12, giving 100
     * entries.
     */
    protected final long capacity() {
        return byteSize / (entrySize + 4);
    }

    /**
     * Here byteSize arrives as an entry count and is converted to bytes, e.g. 100 entries with
     * 8-byte keys become 1200 bytes.
     */
    protected AddressMap(int entrySize, Generation generation, long byteSize) {
        this.entrySize = entrySize;
        this.generation = generation;
        this.byteSize = byteSize * (entrySize + 4);
        this.baseAddress = NativeMemory.allocateZeroed(this.byteSize);
    }

    /**
     * Native memory is freed even when nothing is written, so the map must not be used afterwards.
     */
    private synchronized void persist(File file) throws IOException {
        if (baseAddress > 0 && file != null) {
            MemoryFile.write(file, baseAddress, byteSize);
        }

        release();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        close();
    }

    public void close() {
        release();
    }

    private synchronized void release() {
        // Freeing is guarded by the zero check and the lock, so close, finalize and persist may
        // all run without a double free.
        if (baseAddress == 0) {
            return;
        }
        NativeMemory.free(baseAddress);
        baseAddress = 0;
    }

    /**
     * A negative offset from probe means no slot was claimed; the value is then dropped silently.
     */
    public void put(long key, int value) throws IOException {
        long offset = probe(key, false);
        if (offset >= 0) {
            writeValue(offset, value);
        }
    }

    /**
     * Returns -1 both for key 0 and for keys that are not present, so -1 cannot be told apart from
     * a stored -1.
     */
    public int get(long key) throws IOException {
        if (key != 0) {
            long offset = probe(key, true);
            if (offset >= 0) {
                return readValue(offset);
            }
        }
        return -1;
    }

    protected int readValue(long offset) throws IOException {
        // The value sits right after the key: offset 3 with 8-byte keys gives 3*12+8 = 44.
        long pos = offset * (entrySize + 4) + entrySize;
        if (CHECK_BOUNDS) {
            if (pos < 0) {
                throw new IllegalArgumentException("offset: " + pos);
            }
            if (pos > byteSize - 4) {
                throw new IllegalArgumentException("offset: " + pos + " > " + (byteSize - 4) + ", " + offset + ", " + capacity() + ", " + entrySize);
            }
        }
        return NativeMemory.getInt(baseAddress + pos);
    }

    private void writeValue(long offset, int value) {
        long pos = offset * (entrySize + 4) + entrySize;
        if (CHECK_BOUNDS) {
            if (pos < 0) {
                throw new IllegalArgumentException("offset: " + pos);
            }
            if (pos > byteSize - 4) {
                throw new IllegalArgumentException("offset: " + pos + " > " + (byteSize - 4) + ", " + offset + ", " + capacity() + ", " + entrySize);
            }
        }
        NativeMemory.putInt(baseAddress + pos, value);
    }

	/**
	 * Folds high bits into low bits with unsigned shifts, so keys that differ only in upper bits
	 * still land in different slots.
	 */
	protected static int mix(int c) {
		c ^= (c >>> 20) ^ (c >>> 12);
		c = c ^ (c >>> 7) ^ (c >>> 4);

		return c;
	}

	/**
	 * A null tileDir sends the data to a new temporary file, and only then is the file-backed map
	 * told to treat it as newly created.
	 */
	public AddressMap reopen(File tileDir) throws IOException {
        File persistedFile;
        boolean isTempFile;
        if (tileDir != null) {
            persistedFile = new File(tileDir, "address.dat");
            isTempFile = false;
        } else {
            persistedFile = File.createTempFile("address.dat", ".tmp", AgentEnvironment.getTempDir());
            isTempFile = true;
        }

        persist(persistedFile);
        return createFileBacked(entrySize, generation, persistedFile, isTempFile);
    }

    public static enum Generation {
        DEFAULT,
        GENERATION32,
        GENERATION64
    }
}
