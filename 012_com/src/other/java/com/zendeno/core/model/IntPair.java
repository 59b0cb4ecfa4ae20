/*
 * Holds two ints, reads and writes them as first then second, and offers comparators that order
 * pairs by the first value alone.
 */
package com.zendeno.core.model;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;
import java.util.Comparator;

public class IntPair implements Streamable {
    private int first;
    private int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public IntPair() {
    }

    public int getFirst() {
        return this.first;
    }

    public int getSecond() {
        return this.second;
    }

    public void read(DataReader dis) throws IOException {
        this.first = dis.readInt();
        this.second = dis.readInt();
    }

    public void write(DataWriter w) throws IOException {
        w.writeInt(this.first);
        w.writeInt(this.second);
    }

    public String toString() {
        // First 3 and second 4 print as "3, 4".
        return new StringBuffer().append(this.first).append(", ").append(this.second).toString();
    }

    /**
     * Gives the nested comparators direct access to first.
     */
    static int firstOf(IntPair intPair) {
        return intPair.first;
    }

    /**
     * Orders by first, largest first, so (5,1) sorts before (2,9); second is ignored, so pairs
     * with equal first compare as 0.
     */
    public static class Descending implements Comparator {
        public int compareFirstDesc(IntPair a, IntPair b) {
            return firstOf(b) - firstOf(a);
        }

        public int compare(Object a, Object b) {
            return compareFirstDesc((IntPair) a, (IntPair) b);
        }
    }

    /**
     * Orders by first, smallest first, so (2,9) sorts before (5,1); second is ignored.
     */
    public static class Ascending implements Comparator {
        public int compareFirstAsc(IntPair a, IntPair b) {
            return firstOf(a) - firstOf(b);
        }

        public int compare(Object a, Object b) {
            return compareFirstAsc((IntPair) a, (IntPair) b);
        }
    }
}
