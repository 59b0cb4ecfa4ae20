/*
 * Describes one link from a source id to a target id, with a long size and an int count, read from
 * a DataReader in that order. The attachment slot lets callers hang any object on the link. It is
 * not part of the stream, and only setAttachment changes it.
 */
package com.zendeno.core.model;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ObjectReference implements Streamable {
    private Long fromId;
    private Long toId;
    private long size;
    private int count;
    private Object attachment;

    public void readFrom(DataReader r) throws IOException {
        fromId = _Long.valueOf(r.readId());
        toId = _Long.valueOf(r.readId());
        size = r.readLong();
        count = r.readInt();
    }

    public void writeTo(DataWriter dataWriter) throws IOException {
        throw new UnsupportedOperationException();
    }

    public Long getFromId() {
        return fromId;
    }

    public Long getToId() {
        return toId;
    }

    public long getSize() {
        return size;
    }

    public int getCount() {
        return count;
    }

    public Object getAttachment() {
        return attachment;
    }

    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    public String toString() {
        // Formats as "from -> to: size (count)", for example "1 -> 2: 64 (3)".
        return new StringBuffer().append(fromId).append(" -> ").append(toId).append(": ").append(size).append(" (").append(count).append(")").toString();
    }
}
