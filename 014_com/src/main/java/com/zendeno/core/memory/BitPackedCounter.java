/*
 * Packs growing values into a fixed number of low bits and rebuilds the full value from a table of
 * overflow points. encode keeps the low bitWidth bits and, for each new multiple of 2^bitWidth a
 * value reaches, records the index at which that multiple first appeared. decode adds back one
 * 2^bitWidth for every recorded index at or below the index being decoded. Results are right only
 * if encode is called with non-decreasing indexes and values, so that the table stays in ascending
 * order.
 */
package com.zendeno.core.memory;

import com.zendeno.agent.util.DataIoUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class BitPackedCounter {

    private static final long MAX_WIDTH = 32;
    private final long bitWidth;
    private final long mask;
    /**
     * overflows[k] holds the first index whose value reached (k+1) << bitWidth; it stays null
     * until a value first exceeds the mask.
     */
    private int[] overflows;

    public BitPackedCounter() {
        this(MAX_WIDTH);
    }

    public BitPackedCounter(long bitWidth) {
        if(bitWidth > MAX_WIDTH)
            throw new IllegalArgumentException("used bits: "+bitWidth);
        this.bitWidth = bitWidth;
        long mask = 0L;
        // Sets the lowest bitWidth bits, so a width of 4 gives 0xF.
        for(int i=0;i<bitWidth;i++)
            mask = (mask << 1) | 1;
        this.mask = mask;
    }


    private long encode(int index, long value) {
        // Example with bitWidth 4: encode(3, 37) gives 37 >> 4 = 2, so overflows becomes [3, 3]
        // and 37 & 15 = 5 is returned; decode(5, 5) then counts two entries at or below 5 and
        // returns 5 + (2 << 4) = 37.
        int numOverflows = (int) (value >> (int) bitWidth);
        if(numOverflows > 0) {
            if(overflows == null) {
                overflows = new int[numOverflows];
                Arrays.fill(overflows, index);
            } else if(numOverflows > overflows.length) {
                int[] newOverflows = new int[numOverflows];
                System.arraycopy(overflows, 0, newOverflows, 0, overflows.length);
                Arrays.fill(newOverflows, overflows.length, numOverflows, index);
                overflows = newOverflows;
            }
            return value & mask;
        } else {
            return value;
        }
    }

    public int encodeInt(int index, long value) {
        return (int) encode(index, value);
    }

    public long decodeUnsigned(int index, int value) {
        // Negative ints are read as unsigned 32-bit values, so -1 becomes 4294967295.
        return decode(index, value < 0 ? 4294967296L + (long) value : value);
    }

    private long decode(int index, long value) {
        if(overflows == null)
            return value;
        long overflowCount = 0;
        for(int i=0;i<overflows.length;i++) {
            // The loop stops at the first larger index, which depends on the table being sorted.
            if(overflows[i] <= index) {
                overflowCount++;
            } else {
                break;
            }
        }
        return value + (overflowCount << (int) bitWidth);
    }


    public boolean hasOverflow() {
        return overflows != null;
    }

    public void writeTo(DataOutput output) throws IOException {
        DataIoUtil.writeInts(output, overflows);
    }

    public void readFrom(DataInput input) throws IOException {
        overflows = DataIoUtil.readInts(input, true);
    }
}
