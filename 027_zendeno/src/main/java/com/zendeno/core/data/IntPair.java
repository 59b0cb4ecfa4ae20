/*
 * Holds two ints that are streamed as two consecutive ints. The comparators order pairs by the
 * first value alone, ascending or descending. The second value never affects order, so pairs with
 * equal first values compare as equal.
 */
package com.zendeno.core.data;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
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
        return first;
    }

    public int getSecond() {
        return second;
    }

    public void readFrom(DataReader in) throws IOException {
        first = in.readInt();
        second = in.readInt();
    }

    public void writeTo(DataWriter out) throws IOException {
        out.writeInt(first);
        out.writeInt(second);
    }
    
    public String toString() {
        return new StringBuffer().append(first).append(", ").append(second).toString();
    }
    
    /**
     * compare delegates to compareAscending; comparing (3, x) with (5, y) returns 3 - 5 = -2.
     */
    public static class AscendingComparator implements Comparator<IntPair> {

        public int compare(IntPair o1, IntPair o2) {
            return compareAscending(o1, o2);
        }

        public int compareAscending(IntPair o1, IntPair o2) {
            return firstOf(o1) - firstOf(o2);
        }

    }

    /**
     * Swaps the operands, so comparing (3, x) with (5, y) gives 5 - 3 = 2, and larger first values
     * sort first.
     */
    public static class DescendingComparator implements Comparator<IntPair> {

        public int compare(IntPair o1, IntPair o2) {
            return compareDescending(o1, o2);
        }

        public int compareDescending(IntPair o1, IntPair o2) {
            return firstOf(o2) - firstOf(o1);
        }

    }

    /**
     * Returns the first item of a pair.
     * 
     * @param pair
     *            an IntPair
     * 
     * @return the first item of a pair.
     */
    static int firstOf(IntPair pair) {
        return pair.first;
    }

}
