package com.zendeno.core.memory;

import com.zendeno.agent.util.DataIoUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Keeps values in their low usedBits bits and records where the high part grows, so full values
 * can be rebuilt from the index.
 */
public class BitIndex {

    private static final long MAX_BITS = 32;

    /**
     * The number of low bits of a value that are kept directly.
     */
    private final long usedBits;

    /**
     * The bit mask selecting the low {@link #usedBits} bits of a value.
     */
    private final long mask;

    /**
     * {@code counts[k]} is the first index whose value had an overflow greater than {@code k}.
     */
    private int[] counts;

    /**
     * Constructs a bit index storing 32-bit values.
     */
    public BitIndex() {
        this(MAX_BITS);
    }

    /**
     * Constructs a bit index.
     *
     * @param usedBits the number of bits kept directly. Higher bits are recorded in counts.
     */
    public BitIndex(long usedBits) {
        // A mask wider than 32 bits would not fit the int values handed out by getValue.
        if (usedBits > MAX_BITS) {
            throw new IllegalArgumentException("used bits: " + usedBits);
        }
        this.usedBits = usedBits;

        long b = 0;
        // Builds a mask of usedBits ones; 3 bits gives 0b111.
        for (int i = 0; i < usedBits; i++) {
            b = (b << 1) | 1;
        }
        mask = b;
    }

    /**
     * The overflow is recorded only while it increases, so values must come in ascending index
     * order with non-decreasing high parts.
     */
    private long storeValue(int index, long value) {
        int overflow = (int) (value >> (int) usedBits);
        if (overflow > 0) {
            // record the overflow in counts
            if (counts == null) {
                // Every overflow level up to this one starts at this index.
                counts = new int[overflow];
                Arrays.fill(counts, index);
            } else {
                if (overflow > counts.length) {
                    int[] newCounts = new int[overflow];
                    System.arraycopy(counts, 0, newCounts, 0, counts.length);
                    Arrays.fill(newCounts, counts.length, overflow, index);
                    counts = newCounts;
                }
            }

            // Only the low bits are kept once the high part has been recorded.
            value = value & mask;
        }
        return value;
    }

    public int getValue(int index, long value) {
        return (int) storeValue(index, value);
    }

    public long setValue(int index, int value) {
        // Undoes int sign wrapping so the stored low 32 bits read back as unsigned.
        return applyOverflow(index, value < 0 ? 0x100000000L + value : value);
    }

    private long applyOverflow(int index, long result) {
        if (counts == null) {
            return result;
        }
        long overflow = 0;
        // Counts how many overflow levels start at or before this index; that many units of
        // 2^usedBits are added back.
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > index) {
                break;
            }
            overflow++;
        }
        return result + (overflow << (int) usedBits);
    }

    public boolean hasOverflow() {
        return counts != null;
    }

    public void writeCounts(DataOutput output) throws IOException {
        DataIoUtil.writeInts(output, counts);
    }

    public void readCounts(DataInput input) throws IOException {
        counts = DataIoUtil.readInts(input, true);
    }

}
