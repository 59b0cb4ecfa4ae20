/*
 * Holds two ints that can be read and written as a message, first then second, in the same order
 * both ways. first is package-visible. The ascending and descending pair comparators order pairs
 * by the first value.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.IOException;

public class IntPair implements Message {

    int first;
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

    @Override
    public void read(DataReader in, int protocolVersion) throws IOException {
        first = in.readInt();
        second = in.readInt();
    }

    @Override
    public void write(DataWriter out, int protocolVersion) throws IOException {
        out.writeInt(first);
        out.writeInt(second);
    }

    @Override
    public String toString() {
        return first + ", " + second;
    }
}
