/*
 * Holds one call graph node received as a message: its id, total, inherited value and call count,
 * plus outgoing ReferenceEdge objects attached afterwards with addEdge. Only reading is supported,
 * and write throws. userData is an untyped slot that callers can set and read back.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class CallGraphNode implements Message {

    private Long id;
    /**
     * Starts empty and read never fills it, so edges arrive only through addEdge.
     */
    private Collection edges = new ArrayList();
    private long total;
    private int calls;
    private long inherited;

    private Object userData;

    public CallGraphNode() {
    }

    public CallGraphNode(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public Collection getEdges() {
        return edges;
    }

    public void addEdge(ReferenceEdge edge) {
        edges.add(edge);
    }

    public long getTotal() {
        return total;
    }

    public int getCalls() {
        return calls;
    }

    public long getInherited() {
        return inherited;
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public void setInherited(long inherited) {
        this.inherited = inherited;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    /**
     * Reads the id as a compact long, then total and inherited as longs, then calls as an int. The
     * stream must follow this order.
     */
    @Override
    public void read(DataReader in, int protocolVersion) throws IOException {
        id = in.readCompactLong();
        total = in.readLong();
        inherited = in.readLong();
        calls = in.readInt();
    }

    @Override
    public void write(DataWriter out, int protocolVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return id + ": total: " + total + ", inh: " + inherited + ", calls: " + calls;
    }
}
