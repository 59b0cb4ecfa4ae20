/*
 * Reads a counter record: the IdRecord fields, then a trailing int count, from the stream.
 */
package com.zendeno.core.model;

import com.zendeno.core.comm.DataReader;

import java.io.IOException;

public class CounterRecord
extends IdRecord {
    private int count;

    public int getCount() {
        return this.count;
    }

    public void readFrom(DataReader r) throws IOException {
        super.readFrom(r);
        this.count = r.readInt();
    }
}
