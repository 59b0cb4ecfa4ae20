/*
 * Keeps a table of keys indexed by slot, using open addressing with double hashing. Keys of size 4
 * go in an int array and any other key size in a long array, and a zero entry marks a free slot.
 * findSlot returns the slot of a key and may claim a free slot for it; subclasses store a per-slot
 * entry of entrySize bytes at the offset toOffset computes. openForRead can write the table to a
 * key file in slot order and drop the arrays, after which readValue and findInFile search that
 * file with the same probe sequence. close releases the file and deletes it when isTemporary says
 * so.
 */
package com.zendeno.core.hashindex;

import com.welneria.framework.io.StreamUtil;
import com.zendeno.core.cache.Primes;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Open-addressing hash table of keys using double hashing. Finds the slot of a given key, adding
 * the key if necessary, and can write the key table to a file so it can be searched there.
 */

public abstract class HashIndex extends IndexBase {
  private static final String KEYS_EXTENSION = ".keys";

  protected int capacity;
  protected long entrySize;
  protected long dataSize;

  protected int[] intTable;
  protected long[] longTable;
  /**
   * lastSlot and lastKey cache the previous findSlot result, so a repeated lookup of the same key
   * skips probing.
   */
  private int lastSlot;
  private long lastKey;

  private File keyFile;
  private RandomAccessFile file;
  private long maxProbe;
  /**
   * Statistics that printStats writes to standard error.
   */
  private long lookups;
  private long loads;

  protected HashIndex(final int instances, final int keySize, final int pSize, final int type, final int entrySize) {
    super(keySize, pSize, type, entrySize);
    long inst;
    this.entrySize = entrySize;

    // The multiplication is done in long arithmetic so it cannot overflow int; for example, 90
    // instances passes 100 to Primes.nextPrime, sizing the table by a factor of 10/9.
    inst = (int) Primes.nextPrime(instances * 10L / 9l);

    if (inst > Integer.MAX_VALUE - 5) {
      throw new RuntimeException("Instance count " + inst + " is too large. Please report this incident to support@vendor.example");
    }
    capacity = (int) inst;
    // Both operands are cast to long before multiplying, so a product such as 300 million slots of
    // 16 bytes does not overflow int.
    dataSize = (long) capacity * (long) entrySize;

    if (keySize == 4) {
      intTable = new int[capacity];
    } else {
      longTable = new long[capacity];
    }
    // Subclasses override getMaxBytes, so this limit depends on the storage; the heap and mapped
    // stores cap it at Integer.MAX_VALUE.
    if (dataSize > getMaxBytes()) {
      throw new IllegalArgumentException("file sizes exceeds " + getMaxBytes());
    }
  }

  protected boolean isTemporary() {
    return true;
  }

  protected File getDataFile() {
    return null;
  }

  protected File getTargetFile() {
    return null;
  }

  public int getMaxIndex() {
    return capacity - 1;
  }

  /**
   * Entries are laid out back to back: with entrySize 16, field 8 of slot 3 starts at byte 56.
   */
  protected final long toOffset(final int index, final int field) throws IOException {
    return index * entrySize + field;
  }

  public long getValue(int index) throws IOException {
    if (keySize == 4) {
      return intTable[index];
    }
    return longTable[index];
  }

  public void printStats() {
    System.err.println("load: " + loads + ", lookup: " + lookups + ", average: " + (double) loads / lookups + ", max: " + maxProbe);
  }

  /**
   * With readOnly set, returns -1 when the probe meets a free slot. Otherwise it writes the key
   * into the first free slot it meets and returns that slot. A table with no free slot makes the
   * probe throw.
   */
  public int findSlot(final long value, final boolean readOnly) throws IOException {
    // The cached slot is reused only when the key equals the one from the previous call.
    if (value != lastKey) {
      lastKey = value;
      int idx, j;
      if (keySize == 4) {
        idx = probeInt((int) value, 0);
        int firstIdx = idx;
        int[] table = intTable;
        for (j = 1; ; ) {
          int val = table[idx];
          if (val == value) {
            lastSlot = idx;
            break;
          } else if (val == 0) {
            if (readOnly) {
              return -1;
            }
            table[idx] = (int) value;
            lastSlot = idx;
            break;
          }
          if (readOnly && idx == firstIdx && j > 1) {
            return -1;
          }
          idx = probeInt((int) value, j);
          j++;
        }
      } else {
        idx = probeLong(value, 0);
        int firstIdx = idx;
        long[] table = longTable;
        for (j = 1; ; ) {
          long val = table[idx];
          if (val == value) {
            lastSlot = idx;
            break;
          } else if (val == 0) {
            if (readOnly) {
              return -1;
            }
            table[idx] = value;
            lastSlot = idx;
            break;
          }
          if (readOnly && idx == firstIdx && j > 1) {
            return -1;
          }
          idx = probeLong(value, j);
          j++;
        }
      }
    }
    return lastSlot;
  }

  /**
   * Gives the c-th slot of a key's probe sequence, starting at i = h mod capacity and stepping by
   * 1 + h mod (capacity - 2), which is never zero. With capacity 11 and key 25, i is 3 and the
   * step is 8, so the sequence runs 3, 0, 8. Returning to i when c is above zero is treated as a
   * full table.
   */
  private int probeLong(final long value, final long c) {
    // Clearing the sign bit keeps h, and so every slot index, non-negative.
    final long h = value & Long.MAX_VALUE;

    final int i = (int) (h % capacity);
    final int h2 = (int) ((i + c * (1 + h % (capacity - 2))) % capacity);
    if (c > 0 && h2 == i) {
      throw new RuntimeException("map is full h2: " + h % (capacity - 2) + ", i: " + h2 + ", m: " + capacity);
    }
    return h2;
  }

  private int probeInt(final int value, final long c) {
    // Clearing the sign bit keeps h, and so every slot index, non-negative.
    final int h = value & Integer.MAX_VALUE;

    final int i = h % capacity;
    final int h2 = (int) ((i + c * (1 + h % (capacity - 2))) % capacity);
    if (c > 0 && h2 == i) {
      throw new RuntimeException("map is full h2: " + h % (capacity - 2) + ", i: " + h2 + ", m: " + capacity);
    }
    return h2;
  }

  protected long getMaxBytes() {
    return Long.MAX_VALUE;
  }

  /**
   * The key file is either a new temporary file or a file beside getDataFile that carries the
   * .keys suffix.
   */
  public void openForRead(final boolean writeHashTable) throws IOException {
    if (getDataFile() == null) {
      keyFile = File.createTempFile("jpm", KEYS_EXTENSION);
    } else {
      keyFile = new File(getDataFile().getAbsolutePath() + KEYS_EXTENSION);
    }
    if (writeHashTable) {
      // DataOutputStream writes big-endian values in slot order, so slot i lands at byte keySize *
      // i, the position readValue seeks.
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(keyFile)));
      if (keySize == 4) {
        for (int i = 0; i < capacity; i++) {
          out.writeInt(intTable[i]);
        }
      } else {
        for (int i = 0; i < capacity; i++) {
          out.writeLong(longTable[i]);
        }
      }
      out.close();
    }
    // Once the arrays are released, findSlot and getValue can no longer be used, and lookups must
    // go through findInFile.
    intTable = null;
    longTable = null;

    file = new RandomAccessFile(keyFile, "r");
  }

  public long readValue(final long index) throws IOException {
    // For example, slot 10 of 8-byte keys is read from byte 80.
    file.seek(keySize * index);
    if (keySize == 8) {
      return file.readLong();
    }
    return file.readInt();
  }

  /**
   * Repeats the read-only search of findSlot against the key file. It returns the slot holding
   * value, or -1 when it meets a free slot or the probe comes back to its first slot.
   */
  public int findInFile(long value) throws IOException {
    if (keySize == 4) {
      final int val = (int) value;
      int idx = probeInt((int) val, 0);
      final int firstIdx = idx;
      int j = 1;
      for (; ; ) {
        long h = readValue(idx);
        if (h == value) {
          return idx;
        }
        if (h == 0 || idx == firstIdx && j > 1) {
          return -1;
        }
        idx = probeInt(val, j);
        j++;
      }
    } else {
      int idx = probeLong(value, 0);
      final int firstIdx = idx;
      int j = 1;
      for (; ; ) {
        long h = readValue(idx);
        if (h == value) {
          return idx;
        }
        if (h == 0 || idx == firstIdx && j > 1) {
          return -1;
        }
        idx = probeLong(value, j);
        j++;
      }
    }
  }

  public void close() {
    try {
      if (file != null) {
        file.close();
      }
    } catch (IOException e) {
    }
    // Non-temporary indexes keep their key file. If deletion fails, the file is scheduled for
    // removal when the JVM exits.
    if (isTemporary() && keyFile != null && !keyFile.delete()) {
      try {
        keyFile.deleteOnExit();
      } catch (Exception e) {
      }
    }
  }

  public File getKeyFile() throws IOException {
    // Copies the key file beside the target file with the .keys suffix unless both canonical paths
    // already match. The base getTargetFile returns null, so only a subclass that names a target
    // triggers the copy, and keyFile must first be set by openForRead.
    if (getTargetFile() != null && !(getTargetFile().getCanonicalPath() + KEYS_EXTENSION).equals(keyFile.getCanonicalPath())) {
      StreamUtil.copyFile(keyFile, new File(getTargetFile().getCanonicalPath() + KEYS_EXTENSION));
    }
    return keyFile;
  }
}
