/*
 * Long-keyed form of the address map: full 64-bit addresses live in 12-byte slots, with the key in
 * the first 8 bytes. indexOf finds or inserts them with the same double-hashing loop and returns
 * -1 for a miss in check-only mode. How a key is hashed depends on keyType, and probe turns that
 * hash into a home slot and a step as in the int map.
 */
package com.zendeno.core.e.map;

import com.zendeno.core.storage.memory.MemoryAccess;

import java.io.IOException;

class LongAddressMap extends AddressMap {
    private static final long TOP_BITS_MASK = 0xe000000000000000L;

    private static final long GEN64_MASK = 0x1fffffffL;

    private static final long GEN32_MASK = 0x7ffffffL;

    protected long lastIndex;

    /**
     * Cached after the superclass constructor has run, as in the int map.
     */
    protected final long capacity = getCapacity();

    public LongAddressMap(int size, KeyType keyType) {
        super(8, keyType, capacityFor(size));
    }

    private static long capacityFor(int size) {
        // Same 15/11 sizing as the int map, but the capacity stays long and has no upper-bound
        // check.
        return Primes.next((size * 15L) / 11);
    }

    protected LongAddressMap(boolean keepFile, long capacity, KeyType keyType) {
        super(keepFile, capacity, 8, keyType);
    }

    @Override
    protected long indexOf(long address, boolean checkOnly) throws IOException {
        // Repeated check-only lookups of the last address return the cached lastIndex without
        // probing.
        if(checkOnly) {
            if(address == lastAddress) {
                return lastIndex;
            }
        }
        this.lastAddress = address;

        // open addressing with double hashing, a zero key marks a free slot
        final long initialI = probe(address, 0);
        long i = initialI;
        int kth = 1;
        for (;;) {
            final long v = readValue(i);
            if (v == address) {
                lastIndex = i;
                return i;
            }
            if (v != 0) {
                if (checkOnly && i == initialI && kth > 1) {
                    lastIndex = -1;
                    return -1;
                }
                i = probe(address, kth++);
                continue;
            }
            else if(checkOnly) {
                lastIndex = -1;
                return -1;
            }

            writeValue(i, address);
            lastIndex = i;
            return i;
        }
    }

    private long hash(long key) {
        switch (keyType) {
            case GENERATION32:
                // When any TOP_BITS_MASK bit is set, only the GEN32_MASK bits are kept and the top
                // bits, shifted right by two, are ORed in before mixing; otherwise the whole key
                // is mixed.
                long pre = key & TOP_BITS_MASK;
                if (pre != 0) {
                    long tmp = key & GEN32_MASK;
                    tmp |= pre >>> 2;
                    return mix(tmp);
                }
                else {
                    return mix(key);
                }
            case GENERATION64:
                // Same as the 32 case but keeping the GEN64_MASK bits.
                pre = key & TOP_BITS_MASK;
                if (pre != 0) {
                    long tmp = key & GEN64_MASK;
                    tmp |= pre >>> 2;
                    return mix(tmp);
                }
                else {
                    return mix(key);
                }
            default:
                // Folds the two halves together: key 0x100000002 becomes 2 ^ 1 = 3 before hashKey.
                return hashKey((int)(key ^ (key >>> 32)));
        }
    }

    /**
     * Shift-xor mixing spreads high bits into the low bits that the modulus in probe depends on.
     */
    private static long mix(long h) {
        h ^= h >>> 20 ^ h >>> 12;
        return h ^ h >>> 7 ^ h >>> 4;
    }

    private long probe(long k, long h2) {
        // Home slot hash % capacity, step 1 + hash % (capacity - 2), and an error on returning
        // home after a step.
        long hash = hash(k) & 0x7FFFFFFFFFFFFFFFL;

        long i = hash % capacity;
        i = ((i + (h2 * (1 + (hash % (capacity - 2))))) % capacity);

        if ((h2 > 0) && (i == (hash % capacity))) {
            throw new RuntimeException("map is full h2: " + (hash % (capacity - 2)) + ", i: " + i + ", m: " + capacity);
        }
        return i;
    }

    private void writeValue(long index, long value) {
        // 12 bytes per slot; the 8-byte key sits at the slot start, and the checks keep it inside
        // length.
        long offset = index * 12L;

        if (MAPPING_CHECKS) {
            if (offset < 0) {
                throw new IllegalArgumentException("offset: " + offset);
            }
            if (offset > length - 8L) {
                throw new IllegalArgumentException("offset: " + offset + " > " + (length - 8L) + ", " + index + ", " + capacity + ", " + name);
            }
        }
        MemoryAccess.putLong(baseAddress + offset, value);
    }

    protected long readValue(long index) throws IOException {
        long offset = index * 12L;

        if (MAPPING_CHECKS) {
            if (offset < 0) {
                throw new IllegalArgumentException("offset: " + offset);
            }
            if (offset > length - 8L) {
                throw new IllegalArgumentException("offset: " + offset + " > " + (length - 8L) + ", " + index + ", " + capacity + ", " + name);
            }
        }

        return MemoryAccess.getLong(baseAddress + offset);
    }

}
