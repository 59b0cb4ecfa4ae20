/*
 * Holds a name and an integer count filled from the agent stream by read, which takes a UTF string
 * and then an int, in that order. Counts can be added to with addToCount, and instances sort by
 * ascending count.
 */
package com.zendeno.core.model;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.comm.CommMessage;
import com.zendeno.core.comm.ResponseVisitor;

import java.io.IOException;

/**
 * Name with a count, read from the agent stream; it is receive-only, so write throws.
 */
public class NamedCount implements Comparable<NamedCount>, ResponseVisitor {

    private String name;
    private int count;

    public NamedCount() {
    }

    public NamedCount(String name) {
        this.name = name;
    }

    public void addToCount(int count) {
        this.count += count;
    }

    /**
     * Subtracts counts, so a larger count sorts later; equal counts give 0 whatever the names are.
     */
    public int compareTo(NamedCount o) {
        return count - o.getCount();
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    @Override
    public void read(ProfilerDataInput dis) throws IOException {
        name = dis.readUTF();
        count = dis.readInt();
    }

    @Override
    public void write(CommMessage msg) throws IOException {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        return name + "=" + count;
    }
}
