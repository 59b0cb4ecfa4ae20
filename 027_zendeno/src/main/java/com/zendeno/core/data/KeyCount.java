/*
 * Pairs an id key with an integer count read from the stream, and orders instances by count so
 * sorting gives ascending counts. Writing is not supported and throws
 * UnsupportedOperationException.
 */
package com.zendeno.core.data;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class KeyCount implements Comparable, Streamable {
    private Long key;
    private int count;


    public KeyCount() {
    }

    public KeyCount(Long key) {
        this.key = key;
    }

    public void increment(int delta) {
        count += delta;
    }

    /**
     * Plain subtraction, so a positive result means this count is larger; counts 7 and 3 return 4.
     */
    public int compareCount(KeyCount other) {
        return count - other.getCount();
    }

    public Long getKey() {
        return key;
    }

    public int getCount() {
        return count;
    }

    @Override
    public void readFrom(DataReader dis) throws IOException {
        // The key is read as an id and boxed before storing.
        key = _Long.valueOf(dis.readId());
        count = dis.readInt();
    }

    @Override
    public void writeTo(DataWriter dos) throws IOException {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        return key + "=" + count;
    }

    @Override
    public int compareTo(Object o) {
        return compareCount((KeyCount) o);
    }
}
