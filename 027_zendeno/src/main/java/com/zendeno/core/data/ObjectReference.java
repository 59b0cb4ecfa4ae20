/*
 * Records a link between two heap object ids with a size and a count, read from the stream in the
 * order from id, to id, size, count. The payload is not part of the stream; callers attach any
 * object to it afterwards. toString prints a link from 12 to 34 with size 512 and count 3 as "12
 * -> 34: 512 (3)".
 */
package com.zendeno.core.data;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ObjectReference implements Streamable {
    private Long fromId, toId;
    private long size;
    private int count;
    private Object payload;

    public ObjectReference() {
    }

    public void readFrom(DataReader dis) throws IOException {
        // Both ids are boxed on read, so the getters return Long objects.
        fromId = _Long.valueOf(dis.readId());
        toId = _Long.valueOf(dis.readId());
        size = dis.readLong();
        count = dis.readInt();
    }

    public void writeTo(DataWriter dos) throws IOException {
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

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(fromId).append(" -> ").append(toId);
        sb.append(": ").append(size).append(" (").append(count).append(")");
        return sb.toString();
    }
}
