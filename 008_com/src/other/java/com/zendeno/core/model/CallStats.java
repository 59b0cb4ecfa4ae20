/*
 * Holds per-node call statistics. readFrom fills id, total, inherited and calls in that fixed
 * order from the input, while child edges and an untyped data slot are attached afterwards through
 * addChild and setData. writeTo throws, so these objects only come in from the input and are never
 * sent.
 */
package com.zendeno.core.model;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.comm.CommMessage;
import com.zendeno.core.comm.ResponseVisitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class CallStats implements ResponseVisitor {
    private Long id;
    /**
     * Starts as an empty list so addChild needs no null check. getChildren hands out this same
     * list, so changes made through it show up here.
     */
    private Collection<ReferenceEdge> children = new ArrayList<ReferenceEdge>();
    private long total;
    private int calls;
    private long inherited;

    private Object data;

    public CallStats() {
    }

    public CallStats(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public Collection<ReferenceEdge> getChildren() {
        return children;
    }

    public void addChild(ReferenceEdge edge) {
        children.add(edge);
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

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setInherited(long inherited) {
        this.inherited = inherited;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    @Override
    public void readFrom(ProfilerDataInput in) throws IOException {
        id = in.readId();
        total = in.readLong();
        inherited = in.readLong();
        calls = in.readInt();
    }

    @Override
    public void writeTo(CommMessage out) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        // Example: id 7 with total 500, inherited 120 and 3 calls prints "7: total: 500, inh: 120,
        // calls: 3".
        return id + ": total: " + total + ", inh: " + inherited + ", calls: " + calls;
    }
}
