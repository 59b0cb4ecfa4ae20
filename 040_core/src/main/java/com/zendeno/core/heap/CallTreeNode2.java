/*
 * Holds one node of a call tree decoded from a command stream: an object id, a total value, an
 * inherited value, a call count, and a list of outgoing call records that callers fill through
 * addEntry. The scalar fields arrive only through read, and write always throws, so this node is
 * only ever received, never sent.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import net.sf.retrotranslator.runtime.java.lang._Long;

/**
 * A call tree node; getEntries() returns its outgoing call records.
 */
public class CallTreeNode2 implements CommandArgs {

    private Long objectId;
    /**
     * getEntries hands out this same list, so anything added through it changes the node.
     */
    private Collection<CallRecord> entries = new ArrayList<CallRecord>();
    private long total;
    private int calls;
    private long inherited;
    /**
     * Opaque slot for callers; nothing in this class reads it.
     */
    private Object attachment;

    public CallTreeNode2() {
    }

    public CallTreeNode2(Long objectId) {
        this.objectId = objectId;
    }

    public Long getObjectId() {
        return objectId;
    }

    public Collection<CallRecord> getEntries() {
        return entries;
    }

    public void addEntry(CallRecord entry) {
        entries.add(entry);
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

    public Object getAttachment() {
        return attachment;
    }

    public void setAttachment(Object o) {
        attachment = o;
    }

    public void setInherited(long inherited) {
        this.inherited = inherited;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    /**
     * Fields are read in the fixed order id, total, inherited, calls, so the sender must write
     * them in that order; entries and attachment are left untouched.
     */
    public void read(CommandReader input) throws IOException {
        objectId = _Long.valueOf(input.readId());

        total = input.readLong();
        inherited = input.readLong();

        calls = input.readInt();
    }

    public void write(CommandWriter output) throws IOException {
        throw new UnsupportedOperationException();
    }

    public String toString() {
        return objectId + ": total: " + total + ", inh: " + inherited + ", calls: " + calls;
    }
}
