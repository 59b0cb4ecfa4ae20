/*
 * Holds two ints that travel as a pair in the comm protocol, read and written as two consecutive
 * ints in first, second order, and offers comparators that order pairs by the first value only.
 */
package com.zendeno.core.model;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.comm.CommMessage;
import com.zendeno.core.comm.ResponseVisitor;

import java.io.IOException;
import java.util.Comparator;

public class IntPair implements ResponseVisitor {

    private int first;
    private int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Leaves both values at 0 until readFrom fills them.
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
    public void readFrom(ProfilerDataInput in) throws IOException {
        first = in.readInt();
        second = in.readInt();
    }

    @Override
    public void writeTo(CommMessage out) throws IOException {
        out.writeInt(first);
        out.writeInt(second);
    }

    @Override
    public String toString() {
        return first + ", " + second;
    }

    public static class AscendingFirstComparator implements Comparator<IntPair> {
        @Override
        public int compare(IntPair arg0, IntPair arg1) {
            // Second values are ignored, so pairs with equal first values compare as 0 in either
            // comparator.
            return arg0.first - arg1.first;
        }
    }

    public static class DescendingFirstComparator implements Comparator<IntPair> {
        @Override
        public int compare(IntPair arg0, IntPair arg1) {
            return arg1.first - arg0.first;
        }
    }
}
