package com.zendeno.core.model;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Integer;

/**
 * An object ID together with its call tree node, read from a stream.
 *
 */
public class ObjectEntry implements Streamable {

    private Integer id;
    private CallTreeNode data;

    /**
     * {@inheritDoc}
     */
    public void readFrom(DataReader i) throws IOException {
        // An int ID followed by a one-byte marker; the node body follows only when the marker is
        // 1.
        id = _Integer.valueOf(i.readInt());
        // A node is always created, so getData() is non-null after read even when no body was
        // sent.
        data = new CallTreeNode();
        if (i.readByte() == 1) {
            data.readFrom(i);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void writeTo(DataWriter out) throws IOException {
        // These entries are only ever read from the agent, never written.
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the ID of the summarized object
     * @return The ID
     */
    public Integer getId() {
        return id;
    }

    /**
     * Gets the call tree node for this object reference.
     * @return A call tree node
     */
    public CallTreeNode getData() {
        return data;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return new StringBuffer().append(id).append(":\n").append(data.toString()).append("\n").toString();
    }
}
