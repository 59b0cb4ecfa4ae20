/*
 * Address map keyed by the low 32 bits of each address, with 8-byte entries of a 4-byte key and a
 * 4-byte value. probe uses double hashing: the start slot and the step both come from the mixed
 * key, and slots are read and claimed until the key or an empty slot is found. The most recent key
 * and its slot are cached in lastKey and startOffset, so repeated lookups of the same key skip
 * probing.
 */
package com.zendeno.core.snapshot.address;

import com.zendeno.core.memory.NativeMemory;

import java.io.IOException;

class IntAddressMap extends AddressMap {
    protected final int m;
    protected int startOffset;

    public IntAddressMap(int count) {
        super(4, Generation.DEFAULT, sizeFor(count));
        m = (int) capacity();
    }

    /**
     * Asks for 15/11 of count slots (1100 becomes 1500) to leave spare room; the result must fit
     * in an int because slot indices are ints.
     */
    private static int sizeFor(int count) {
        long size = Sizing.scale(count * 15L / 11L);
        if (size > Integer.MAX_VALUE) {
            throw new RuntimeException("Address map count " + size + " is too large. Please report this incident to support@vendor.example");
        }
        return (int) size;
    }

    protected IntAddressMap(boolean isFileBacked, long byteSize) {
        super(isFileBacked, byteSize, 4, Generation.DEFAULT);
        m = (int) capacity();
    }

    @Override
    protected long probe(long k, boolean readOnly) throws IOException {
        // The cache covers read-only calls only; a cached miss returns -1 again without probing.
        if (readOnly && k == lastKey) {
            return startOffset;
        }
        lastKey = k;
        // Only the low 32 bits of the key are stored and compared, so two keys with the same low
        // half share one entry.
        int u2 = (int) k;

        long off = indexOf(u2, 0);
        int i0 = (int) off;
        int i = 1;
        for (;;) {
            int s = readSlot(off);
            if (s == u2) {
                break;
            }
            if (s == 0) {
                // not found
                if (readOnly) {
                    startOffset = -1;
                    return -1;
                } else {
                    // A write claims the first empty slot on the probe path, and the key is
                    // written before the value is stored by the caller.
                    writeSlot(off, u2);
                    break;
                }
            }
            if (readOnly && off == i0 && i > 1) {
                startOffset = -1;
                return -1;
            }
            off = indexOf(u2, i);
            i++;
        }
        startOffset = (int) off;
        return off;
    }

	/**
	 * Double hashing: start n = h % m and step 1 + h % (m-2). For m = 11 and h = 25 the start is 3
	 * and the step 8, giving slots 3, 0, 8 for i = 0, 1, 2.
	 */
	private int indexOf(int c, long i) {
		int h2 = mix(c);
		// Clearing the sign bit keeps the modulo results non-negative.
		int h = h2 & 0x7fff_ffff;
		int n = h % m;
		long off = (n + i * (1 + h % (m - 2)));
		int idx = (int) (off % m);

		// Coming back to the start slot means every reachable slot was probed, so the table is
		// treated as full and an exception is thrown.
		if (i > 0 && idx == n) {
			throw new RuntimeException("map is full h2: " + h % (m - 2) + ", i: " + idx + ", m: " + m);
		}

		return idx;
	}

	protected int readSlot(long offset) throws IOException {
        // The stride is 8 bytes because each entry holds a 4-byte key and a 4-byte value.
        long pos = offset * 8;
        if (CHECK_BOUNDS) {
            if (pos < 0) {
                throw new IllegalArgumentException("offset: " + pos);
            }
            if (pos > byteSize - 4) {
                throw new IllegalArgumentException("offset: " + pos + " > " + (byteSize - 4) + ", " + offset + ", " + m + ", " + entrySize);
            }
        }
        int s = NativeMemory.getInt(baseAddress + pos);
        return s;
    }

    private void writeSlot(long offset, int value) {
        long pos = offset * 8;
        if (CHECK_BOUNDS) {
            if (pos < 0) {
                throw new IllegalArgumentException("offset: " + pos);
            }
            if (pos > byteSize - 4) {
                throw new IllegalArgumentException("offset: " + pos + " > " + (byteSize - 4) + ", " + offset + ", " + m + ", " + entrySize);
            }
        }
        NativeMemory.putInt(baseAddress + pos, value);
    }
}
