/*
 * Pairs an id key with an int count that addCount can raise, and orders instances by count,
 * smallest first. readFrom takes the key as an id and then the count as an int.
 */
package com.zendeno.core.model;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class IdCounter implements Comparable, Streamable {
    private Long key;
    private int count;

    public IdCounter() {
    }

    public IdCounter(final Long key) {
        this.key = key;
    }

    public void addCount(int n) {
        count += n;
    }

    public int compareByCount(IdCounter other) {
        // Subtraction gives a negative result when this count is smaller; for example, 3 against 5
        // gives -2.
        return count - other.getCount();
    }

    public Long getKey() {
        return key;
    }

    public int getCount() {
        return count;
    }

    public void readFrom(DataReader r) throws IOException {
        key = _Long.valueOf(r.readId());
        count = r.readInt();
    }

    public void writeTo(DataWriter dataWriter) throws IOException {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        // Prints as key=count, for example "42=3".
        return new StringBuffer().append(key).append("=").append(count).toString();
    }

    public int compareTo(Object o) {
        return compareByCount((IdCounter) o);
    }
}
