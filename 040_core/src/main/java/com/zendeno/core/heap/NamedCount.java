/*
 * Holds a name with an integer count that is read from a command stream and can be accumulated.
 * Instances order by count, smallest first, and cannot be written back.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

public class NamedCount implements Comparable, CommandArgs {
    private String name;
    private int count;

    public NamedCount() {
        // default constructor
    }

    public NamedCount(String name) {
        this.name = name;
    }

    /**
     * Adds to the current count, so repeated calls accumulate from zero on a fresh instance.
     */
    public void addCount(int count) {
        this.count += count;
    }

    public int compareByCount(NamedCount namedCount) {
        return count - namedCount.getCount();
    }

    /**
     * @return The name this count is for.
     */
    public String getName() {
        return name;
    }

    /**
     * @return The count.
     */
    public int getCount() {
        return count;
    }

    /**
     * Reads the name and then the count, in that order, replacing both current values.
     */
    public void read(CommandReader reader) throws IOException {
        name = reader.readUTF();
        count = reader.readInt();
    }

    public void write(CommandWriter writer) throws IOException {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        return name + "=" + count;
    }

    /**
     * Delegates to compareByCount, so sorting puts lower counts first and ignores the name. A
     * non-NamedCount argument raises ClassCastException.
     */
    public int compareTo(Object other) {
        return compareByCount((NamedCount) other);
    }
}
