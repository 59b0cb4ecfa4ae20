/*
 * Maps addresses, cut to their low 32 bits, to slot indexes in an open-addressed table at
 * baseAddress, where each slot is 8 bytes with the key in its first 4. indexOf finds an address or
 * claims the first free slot for it; in check-only mode it returns -1 instead of inserting. probe
 * yields the double-hash sequence, and readKey and writeKey do the bounds-checked memory access.
 */
package com.zendeno.core.e.map;

import com.zendeno.core.storage.memory.MemoryAccess;

import java.io.IOException;

class IntAddressMap extends AddressMap {

    protected int lastIndex;

    /**
     * Field initializers run after the superclass constructor, so this caches the capacity that
     * super has already set up.
     */
    protected final int capacity = (int)getCapacity();

    public IntAddressMap(int size) {
        super(4, KeyType.DEFAULT, capacityFor(size));
    }

    protected IntAddressMap(boolean keepFile, long capacity) {
        super(keepFile, capacity, 4, KeyType.DEFAULT);
    }

    private static int capacityFor(int size) {
        // About 15/11 of the expected count, computed in long so size * 15 cannot overflow int;
        // size 1100 asks Primes.next for 1500.
        long capacity = Primes.next((size * 15L) / 11);
        if (capacity > Integer.MAX_VALUE) {
            throw new RuntimeException("Address map count " + capacity + " is too large." +
                    " Please report this incident to support@vendor.example");
        }
        return (int) capacity;
    }

    @Override
    protected long indexOf(long address, boolean checkOnly) throws IOException {
        if(checkOnly) {
            // A repeated check-only lookup of the last address returns its cached index, even a
            // cached -1.
            if(address == lastAddress) {
                return lastIndex;
            }
        }
        this.lastAddress = address;

        // open addressing with double hashing, a zero key marks a free slot
        int addr = (int)address;
        final int initialI = probe(addr, 0);
        int i = initialI;
        int kth = 1;
        for (;;) {
            final int k = readKey(i);
            if (k == addr) {
                lastIndex = i;
                return i;
            }
            if (k != 0) {
                if (checkOnly && i == initialI && kth > 1) {
                    lastIndex = -1;
                    return -1;
                }
                i = probe(addr, kth++);
                continue;
            }
            else if(checkOnly) {
                lastIndex = -1;
                return -1;
            }
            writeKey(i, addr);
            lastIndex = i;
            return i;
        }
    }

    private int probe(int k, long h2) {
        // Clearing the sign bit keeps the remainders non-negative. With capacity 11 and hash 25,
        // the home slot is 3 and the step is 1 + 25 % 9 = 8, giving slots 3, 0, 8, 5.
        int hash = hashKey(k) & 0x7FFFFFFF;

        int i = hash % capacity;
        i = (int)((i + ((h2) * (1 + (hash % (capacity - 2))))) % capacity);

        // Coming back to the home slot after a step means the sequence has cycled, so the table
        // counts as full.
        if (h2 > 0 && (i == hash % capacity)) {
            throw new RuntimeException("map is full h2: " + (hash % (capacity - 2)) + ", i: " + i + ", m: " + capacity);
        }
        return i;
    }

    protected int readKey(long index) throws IOException {
        long offset = index * 8L;

        if (MAPPING_CHECKS) {
            if (offset < 0) {
                throw new IllegalArgumentException("offset: " + offset);
            }
            if (offset > length - 4L) {
                throw new IllegalArgumentException("offset: " + offset + " > " + (length - 4L) + ", " + index + ", " + capacity + ", " + name);
            }
        }
        return MemoryAccess.getInt(baseAddress + offset);
    }

    private void writeKey(long index, int value) {
        long offset = index * 8L;

        if (MAPPING_CHECKS) {
            if (offset < 0) {
                throw new IllegalArgumentException("offset: " + offset);
            }
            if (offset > length - 4L) {
                throw new IllegalArgumentException("offset: " + offset + " > " + (length - 4L) + ", " + index + ", " + capacity + ", " + name);
            }
        }
        MemoryAccess.putInt(baseAddress + offset, value);
    }

}
