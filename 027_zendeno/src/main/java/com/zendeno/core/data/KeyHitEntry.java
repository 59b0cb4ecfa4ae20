/*
 * Read-only record of an id key with hit and miss counts. readFrom fills it in the order key,
 * hits, misses. writeTo throws UnsupportedOperationException, so instances can only be read, not
 * written.
 */
package com.zendeno.core.data;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class KeyHitEntry implements Streamable {
    private Long key;
    private int hits, misses;

    public KeyHitEntry() {
    }

    public Long getKey() {
        return key;
    }

    public int getHits() {
        return hits;
    }

    public int getMisses() {
        return misses;
    }

    @Override
    public void readFrom(DataReader dis) throws IOException {
        key = _Long.valueOf(dis.readId());
        hits = dis.readInt();
        misses = dis.readInt();
    }

    @Override
    public void writeTo(DataWriter dos) throws IOException {
        throw new UnsupportedOperationException();
    }
}
