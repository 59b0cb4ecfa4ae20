/*
 * Holds a name with an int count that add() can increase. readFrom fills both fields from the
 * stream, name first and then count. toString prints "name=count", for example "foo=3".
 */
package com.zendeno.core.model;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;

public class NamedCounter
implements Comparable,
Streamable {
    private String name;
    private int count;

    public NamedCounter() {
    }

    public NamedCounter(String name) {
        this.name = name;
    }

    /**
     * Negative amounts lower the count.
     */
    public void add(int amount) {
        this.count += amount;
    }

    public int compareByCount(NamedCounter other) {
        return this.count - other.getCount();
    }

    public String getName() {
        return this.name;
    }

    public int getCount() {
        return this.count;
    }

    public void readFrom(DataReader r) throws IOException {
        this.name = r.readUTF();
        this.count = r.readInt();
    }

    public void writeTo(DataWriter w) throws IOException {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        String string = this.name;
        sb.append(string);
        string = "=";
        sb.append(string);
        int n = this.count;
        sb.append(n);
        return sb.toString();
    }

    /**
     * Orders by count, ascending. Passing anything other than a NamedCounter fails the cast.
     */
    public int compareTo(Object obj) {
        return this.compareByCount((NamedCounter)obj);
    }
}
