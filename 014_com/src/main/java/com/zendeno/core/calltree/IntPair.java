/*
 * Pair of ints that serializes as two consecutive ints, first then second, ignoring the version.
 * The nested comparator orders pairs by the first value only.
 */
package com.zendeno.core.calltree;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.AgentSerializable;

import java.io.IOException;
import java.util.Comparator;

public class IntPair implements AgentSerializable {
    private int first;
    private int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Leaves both values zero until read fills them.
     */
    public IntPair() {
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    @Override
    public void read(AgentDataInput in, int version) throws IOException {
        first = in.readInt();
        second = in.readInt();
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        out.writeInt(first);
        out.writeInt(second);
    }

    @Override
    public String toString() {
        return first + ", " + second;
    }

    /**
     * Raw Comparator: compare casts both arguments to IntPair, so other types throw
     * ClassCastException, and pairs with equal first values compare as 0 whatever their second.
     */
    public static class IntPairComparator implements Comparator {
        public int compareFirst(IntPair o1, IntPair o2) {
            return Integer.valueOf(o1.first).compareTo(o2.first);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareFirst((IntPair)o1, (IntPair)o2);
        }
    }
}
