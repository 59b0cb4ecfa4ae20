/*
 * Wraps a single Long that is filled from a stream id or set directly; it stays null until one of
 * those happens, and writeTo always throws.
 */
package com.zendeno.core.data;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ValueHolder implements Streamable {
    protected Long value;

    public Long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = _Long.valueOf(value);
    }

    public void readFrom(DataReader in) throws IOException {
        value = _Long.valueOf(in.readId());
    }

    public void writeTo(DataWriter out) throws IOException {
        throw new UnsupportedOperationException();
    }
}
