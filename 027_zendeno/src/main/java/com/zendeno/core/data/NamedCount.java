/*
 * A name paired with an int counter, filled from a stream or adjusted with add, and ordered by
 * ascending count.
 */
package com.zendeno.core.data;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;

/**
 * A name with an associated count.
 */
public class NamedCount implements Comparable, Streamable {
    private String name;
    private int count;

    public NamedCount() {}

    public NamedCount(String name) {
        this.name = name;
    }

    /**
     * Delta may be negative.
     */
    public void add(int delta) { count += delta; }

    public int compareByCount(NamedCount c) {
        // Subtraction wraps on overflow: Integer.MAX_VALUE against -1 gives a negative result and
        // flips the order.
        return count - c.getCount();
    }

    public String getName() { return name; }

    public int getCount() { return count; }

    public void readFrom(DataReader in) throws IOException {
        name = in.readUTF();
        count = in.readInt();
    }

    public void writeTo(DataWriter out) throws IOException {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        return name + "=" + count;
    }

    public int compareTo(Object o) {
        return compareByCount((NamedCount)o);
    }
}
