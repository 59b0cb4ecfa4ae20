/*
 * Counts hits for one id. It is read from a message as a compact-long id followed by an int count,
 * and write throws. add can raise the count, and compareTo orders counters by count, ascending.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.IOException;

public class HitCounter implements Message, Comparable {

    private Long id;
    private int count;

    public HitCounter() {
    }

    public HitCounter(Long id) {
        this.id = id;
    }

    public void add(int count) {
        this.count += count;
    }

    /**
     * Negative when this counter has fewer hits; for example, 3 against 5 gives -2.
     */
    public int compareByCount(HitCounter b) {
        return count - b.getCount();
    }

    public Long getId() {
        return id;
    }

    public int getCount() {
        return count;
    }

    @Override
    public void read(DataReader in, int protocolVersion) throws IOException {
        id = in.readCompactLong();
        count = in.readInt();
    }

    @Override
    public void write(DataWriter out, int protocolVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return id + "=" + count;
    }

    /**
     * Casts the argument, so comparing with a non-HitCounter throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareByCount((HitCounter) o);
    }
}
