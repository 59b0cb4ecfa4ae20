/*
 * Maps long or int keys to record numbers by open addressing with double hashing over a
 * prime-sized table. The keys sit in an int or long array, while records live in the subclass's
 * storage at index times record size. During the build phase findIndex inserts missing keys.
 * switchToReadOnly then writes the keys to a .keys file and drops the arrays, after which getValue
 * and findKey read keys from that file. A key of 0 cannot be told apart from an empty slot.
 * refresh and getFile release the keys file or move it beside the user file.
 */
package com.zendeno.core.cache;

import com.welneria.framework.io.FileUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Open addressing hash index from keys to record slots.
 */
public abstract class HashIndex extends SlotStore {
    private final static String KEYS_SUFFIX = ".keys";

    /**
     * Table size, a prime; probeInt and probeLong need it prime so every probe step is coprime
     * with it.
     */
    protected int capacity;
    protected long byteSize, entrySize;
    /**
     * Only one of the two key arrays is allocated, chosen by key width; switchToReadOnly nulls
     * both.
     */
    protected int intSlots[];
    protected long longSlots[];

    private RandomAccessFile keysReader;
    private File keysFile;
    /**
     * One-entry cache of the last key looked up by findIndex and its slot.
     */
    private long lastKey;
    private int lastIndex;
    private long probes, lookups, maxProbes;

    /**
     * Constructor for the HashIndex
     * @param maxInstances Max Instances
     * @param keySize The key size
     * @param valueSize The value size
     * @param nrOfFields The index slot size
     * @param recordSize The record size
     */
    protected HashIndex(final int maxInstances, final int keySize, final int valueSize, final int nrOfFields, final int recordSize) {
        super(keySize, valueSize, nrOfFields, recordSize);
        this.entrySize = recordSize;
        // Sizing for a load of about 90 percent: 1,000,000 instances give x = 1,111,111, which
        // Primes.nextPrime raises to a prime.
        final long x = maxInstances * 10L / 9L;
        final long newCap = (int) Primes.nextPrime(x);
        if (newCap > (Integer.MAX_VALUE - 5)) {
            throw new RuntimeException("Instance count " + newCap + " is too large. Please report this incident to support@vendor.example");
        }
        this.capacity = (int) newCap;
        byteSize = capacity * entrySize;
        if (keySize == 4)
            this.intSlots = new int[capacity];
        else
            this.longSlots = new long[capacity];

        // Checked after the key array is allocated; subclasses that use int offsets return
        // Integer.MAX_VALUE from maxBytes.
        if (byteSize > maxBytes()) throw new IllegalArgumentException("file sizes exceeds " + maxBytes());
    }


    protected boolean isKeysTemporary() {
        return true;
    }

    protected File getDataFile() {
        return null;
    }

    protected File getUserFile() {
        return null;
    }

    /**
     * Gets the Max Index
     * @return The Max Index
     */
    public int getMaxIndex() {
        return this.capacity - 1;
    }

    /**
     * SlotOffset
     * @param currentEntry record index
     * @param offset offset inside the record
     * @return The byte position of the slot.
     * @throws IOException
     */
    protected final long slotOffset(final int currentEntry, final int offset) throws IOException {
        // entrySize is a long, so the product is computed in long; for example, record 3 with
        // 40-byte records and offset 8 lies at byte 128.
        return (currentEntry * entrySize) + offset;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Gets the key stored at the Index
     * @param index The Index
     * @return The Value
     * @throws IOException
     */
    public long getValue(final int index) throws IOException {
        // After switchToReadOnly the slot arrays are gone and the key is read from the keys file.
        if (keyWidth == 4) {
            return this.intSlots != null ? this.intSlots[index] : readSlotFromFile(index);
        } else {
            return this.longSlots != null ? this.longSlots[index] : readSlotFromFile(index);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void printStats() {
        System.err.println("load: " + probes + ", lookup: " + lookups + ", average: " + ((double) probes) / lookups + ", max: " + maxProbes);
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * finds the index and if not exist it can add a new one (for find)
     * @param key The Key to use for the finding the index
     * @param readOnly It is Read Only or not
     * @return The Index
     * @throws IOException
     */
    public int findIndex(final long key, final boolean readOnly) throws IOException {
        // A repeat of the previous key returns the cached slot without probing, whatever readOnly
        // is.
        if (key != lastKey) {
            lastKey = key;

            // fast path
            if (keyWidth == 4) {
                final int key2 = (int) key;
                int i = probeInt(key2, 0);
                final int start = i;
                int c = 1;

                for (; ; ) {
                    final int currentKey = this.intSlots[i];
                    if (currentKey == key2) {
                        lastIndex = i;
                        return lastIndex;
                    } else if (currentKey == 0) {
                        if (readOnly) return -1;
                        intSlots[i] = key2;
                        lastIndex = i;
                        return lastIndex;
                    } else if (readOnly && i == start && c > 1) {
                        return -1;
                    }
                    i = probeInt(key2, c++);
                }
            } else {
                int i = probeLong(key, 0);
                final int start = i;
                int c = 1;

                for (; ; ) {
                    final long currentKey = this.longSlots[i];
                    if (currentKey == key) {
                        lastIndex = i;
                        return lastIndex;
                    } else if (currentKey == 0) {
                        if (readOnly) return -1;
                        longSlots[i] = key;
                        lastIndex = i;
                        return lastIndex;
                    } else if (readOnly && i == start && c > 1) {
                        return -1;
                    }
                    i = probeLong(key, c++);
                }
            }
        }

        return lastIndex;
    }

    private int probeLong(final long key, final long c) {
        // Clearing the sign bit keeps both remainders non-negative.
        final long hash = key & 0x7fffffffffffffffL;
        final int h1 = (int) (hash % capacity);
        // h1 is the home slot, and 1 + hash % (capacity - 2) is the step, between 1 and capacity -
        // 2. Example with capacity 7 and key 12: h1 = 5 and the step is 3, so probes go 5, 1, 4,
        // 0.
        final int i = (int) ((h1 + c * (1 + hash % (capacity - 2))) % capacity);

        // Because capacity is prime, the sequence returns to h1 only after visiting every slot, so
        // arriving there again means no empty slot is left.
        if (c > 0 && i == h1) {
            throw new RuntimeException("map is full h2: " + (hash % (capacity - 2)) + ", i: " + i + ", m: " + capacity);
        }
        return i;
    }

    private int probeInt(final int key, final long c) {
        final int hash = key & 0x7fffffff;
        final int h1 = hash % capacity;
        final int i = (int) ((h1 + c * (1 + hash % (capacity - 2))) % capacity);

        if (c > 0 && i == h1) {
            throw new RuntimeException("map is full h2: " + (hash % (capacity - 2)) + ", i: " + i + ", m: " + capacity);
        }
        return i;
    }


    protected long maxBytes() {
        return Long.MAX_VALUE;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    public void switchToReadOnly(final boolean forceFlush) throws IOException {

        // make sure to have flushed the slots to disk
        if (getDataFile() == null) {
            // Anonymous maps write their keys to a fresh temporary file; file-backed ones use the
            // data file's path plus .keys.
            keysFile = File.createTempFile("jpm", KEYS_SUFFIX); // anonymous files go to tmp
        } else {
            keysFile = new File(getDataFile().getAbsolutePath() + KEYS_SUFFIX);
        }

        // Keys are written in slot order with a fixed width, so slot i lies at byte keyWidth * i;
        // without forceFlush the file is opened as it is on disk.
        if (forceFlush) {
            final DataOutputStream keysWriter = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(keysFile)));
            if (keyWidth == 4) {
                for (int index = 0; index < capacity; index++) {
                    keysWriter.writeInt(intSlots[index]);
                }
            } else {
                for (int index = 0; index < capacity; index++) {
                    keysWriter.writeLong(longSlots[index]);
                }
            }
            keysWriter.close();
        }

        // From here keys are read through keysReader; findIndex reads the arrays, so lookups go
        // through findKey.
        this.intSlots = null; // gc
        this.longSlots = null; // gc
        keysReader = new RandomAccessFile(keysFile, "r");
    }

    public long readSlotFromFile(final long index) throws IOException {
        keysReader.seek(keyWidth * index);
        if (keyWidth == 8)
            return keysReader.readLong();
        return keysReader.readInt();
    }

    public int findKey(final long key) throws IOException {
        if (keyWidth == 4) {
            final int key2 = (int) key;
            int i = probeInt(key2, 0);
            final int start = i;
            int c = 1;

            for (; ; ) {
                final long currentKey = readSlotFromFile(i);
                // For 4-byte keys the stored int is compared with the long key as given, so only
                // keys in int range can match.
                if (currentKey == key) return i;
                // Uses the same probe sequence as findIndex, so reaching an empty slot means the
                // key was never inserted.
                if (currentKey == 0 || (i == start && c > 1))
                    return -1;
                i = probeInt(key2, c++);
            }
        } else {
            int i = probeLong(key, 0);
            final int start = i;
            int c = 1;

            for (; ; ) {
                final long currentK = readSlotFromFile(i);
                if (currentK == key) return i;
                if (currentK == 0 || (i == start && c > 1))
                    return -1;
                i = probeLong(key, c++);
            }
        }

    }

    @Override
    public void refresh() {
        // clean up
        try {
            if (keysReader != null) keysReader.close();
        } catch (IOException e) {
        }

        // Keys files are deleted only when isKeysTemporary says so; FileBackedMap ties that to its
        // own temporary data file. A file that cannot be deleted now is marked for deletion on
        // exit.
        if (isKeysTemporary() && keysFile != null && !keysFile.delete()) {
            try {
                keysFile.deleteOnExit();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public File getFile() throws IOException {
        // Moves the keys file to the user file's path plus .keys unless it is already there;
        // canonical paths are compared, so different spellings of one path count as the same.
        if (getUserFile() != null && !(getUserFile().getCanonicalPath() + KEYS_SUFFIX).equals(keysFile.getCanonicalPath()))
            FileUtils.moveFile(keysFile, new File(getUserFile().getCanonicalPath() + KEYS_SUFFIX));
        return keysFile;
    }
}
