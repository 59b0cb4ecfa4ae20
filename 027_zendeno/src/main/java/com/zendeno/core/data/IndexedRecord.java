/*
 * Reads an int index, then a call node that is present only when a marker byte equals 1; instances
 * are filled from a stream, and writeTo always throws.
 */
package com.zendeno.core.data;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Integer;

public class IndexedRecord implements Streamable {
    private Integer index;
    private CallNode record;

    public void readFrom(DataReader in) throws IOException {
        index = _Integer.valueOf(in.readInt());

        // A CallNode is created whatever the marker says, so getRecord returns an unfilled node
        // rather than null when the byte is not 1.
        record = new CallNode();
        byte b = in.readByte();
        if (b == 1) {
            record.readFrom(in);
        }
    }

    public void writeTo(DataWriter out) throws IOException {
        throw new UnsupportedOperationException();
    }

    public Integer getIndex() {
        return index;
    }

    public CallNode getRecord() {
        return record;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(index).append(":\n");
        buf.append(record.toString()).append("\n");
        return buf.toString();
    }

}
