/*
 * Address map with full 8-byte keys, laid out as 12-byte entries of key plus int value. Probing
 * matches IntAddressMap, double hashing from a start slot with a key-derived step, but the hash
 * depends on the generation. For GENERATION32 and GENERATION64 the top three address bits are
 * shifted down next to a masked low part before mixing; other generations fold the upper and lower
 * halves together. Keys are always compared in full, so hash collisions only lengthen the probe
 * path.
 */
package com.zendeno.core.snapshot.address;

import com.zendeno.core.memory.NativeMemory;

import java.io.IOException;

class LongAddressMap extends AddressMap {

    protected final long m;
    protected long startOffset;
    /**
     * Selects the top three bits of an address.
     */
    private static final long HIGH_BITS_MASK = 0xE000_0000_0000_0000L;
    /**
     * Keeps the low 29 bits, so the top bits shifted down by two sit above the kept part.
     */
    private static final long GENERATION64_LOW_MASK = 0x1FFF_FFFFL;
    /**
     * Keeps the low 27 bits for the 32 variant before the top bits are merged in.
     */
    private static final long GENERATION32_LOW_MASK = 0x07FF_FFFFL;

    public LongAddressMap(int count, Generation generation) {
        super(8, generation, sizeFor(count));
        m = capacity();
    }

    /**
     * Requests 15/11 of count entries, as in the int variant, but returns a long, so there is no
     * int limit.
     */
    private static long sizeFor(int count) {
        return Sizing.scale(count * 15L / 11);
    }

    protected LongAddressMap(boolean isFileBacked, long byteSize, Generation generation) {
        super(isFileBacked, byteSize, 8, generation);
        m = capacity();
    }

    @Override
    protected long probe(long k, boolean readOnly) throws IOException {
        // Repeated read-only lookups of the most recent key return the cached slot, or the cached
        // -1 for a miss.
        if (readOnly && k == lastKey) {
            return startOffset;
        }
        lastKey = k;

        long off = indexOf(k, 0);
        long i0 = off;
        int i = 1;
        for (;;) {
            long s = readSlot(off);
            if (s == k) {
                break;
            }
            if (s == 0) {
                // not found
                if (readOnly) {
                    startOffset = -1;
                    return -1;
                } else {
                    // Claims the empty slot by writing the full 8-byte key; the value is written
                    // afterwards by put.
                    writeSlot(off, k);
                    break;
                }
            }
            if (readOnly && off == i0 && i > 1) {
                startOffset = -1;
                return -1;
            }
            off = indexOf(k, i);
            i++;
        }
        startOffset = off;
        return off;
    }

    private static long mix(long c) {
        c ^= (c >>> 20) ^ (c >>> 12);
        c = c ^ (c >>> 7) ^ (c >>> 4);
        return c;
    }

    /**
     * Any address whose top three bits are set is remapped before mixing; addresses with those
     * bits clear go to mix unchanged.
     */
    private long hashOf(long c) {
        switch (generation) {
            case GENERATION32: {
                long h2 = c & HIGH_BITS_MASK;
                if (h2 != 0L) {
                    return mix((c & GENERATION32_LOW_MASK) | (h2 >>> 2));
                }
                return mix(c);
            }
            case GENERATION64: {
                long h2 = c & HIGH_BITS_MASK;
                if (h2 != 0L) {
                    return mix((c & GENERATION64_LOW_MASK) | (h2 >>> 2));
                }
                return mix(c);
            }
            default:
                // Folds the high half into the low half and truncates to int, so the int mix
                // inherited from AddressMap is the one called.
                return mix((int)(c ^ (c >>> 32)));
        }
    }

    /**
     * Start slot h21 = h % m and step 1 + h % (m-2); the sign bit is cleared first so both stay
     * non-negative.
     */
    private long indexOf(long h, long i) {
        long h2 = hashOf(h);
        long h2h = h2 & 0x7FFF_FFFF_FFFF_FFFFL;
        long h21 = h2h % m;
        long off = h21 + i * (1 + h2h % (m - 2));
        long idx = off % m;

        // Returning to the start slot for any i > 0 means the probe sequence has cycled, so the
        // table is reported full.
        if (i > 0 && idx == h21) {
            throw new RuntimeException("map is full h2: " + h2h % (m - 2) + ", i: " + idx + ", m: " + m);
        }

        return idx;
    }

	protected long readSlot(long offset) throws IOException {
        // Stride 12: an 8-byte key followed by a 4-byte value.
        long pos = offset * 12;
        if (CHECK_BOUNDS) {
            if (pos < 0) {
                throw new IllegalArgumentException("offset: " + pos);
            }
            if (pos > byteSize - 8) {
                throw new IllegalArgumentException("offset: " + pos + " > " + (byteSize - 8) + ", " + offset + ", " + m + ", " + entrySize);
            }
        }
        long s = NativeMemory.getLong(baseAddress + pos);
        return s;
    }

    private void writeSlot(long offset, long value) {
        long pos = offset * 12;
        if (CHECK_BOUNDS) {
            if (pos < 0) {
                throw new IllegalArgumentException("offset: " + pos);
            }
            if (pos > byteSize - 8) {
                throw new IllegalArgumentException("offset: " + pos + " > " + (byteSize - 8) + ", " + offset + ", " + m + ", " + entrySize);
            }
        }
        NativeMemory.putLong(baseAddress + pos, value);
    }
}
