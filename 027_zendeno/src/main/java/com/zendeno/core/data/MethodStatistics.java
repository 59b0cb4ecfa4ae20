/*
 * Accumulates per-method timing figures and outgoing call entries. The stream supplies only the
 * method id, total and inherited values. Entries and the self-call count are built afterwards
 * through addEntry, and userData carries any object a caller attaches.
 */
package com.zendeno.core.data;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class MethodStatistics implements Streamable {
    private Long methodId;
    private Collection<ObjectReference> entries = new ArrayList<ObjectReference>();

    private long total,
            inherited;
    private int calls; // total number of self-calls

    private Object userData;

    public MethodStatistics() {}

    public MethodStatistics(Long methodId) {
        this.methodId = methodId;
    }

    public Long getMethodId() {
        return methodId;
    }

    public Collection<ObjectReference> getEntries() {
        return entries;
    }

    /**
     * Every entry is kept, but only one whose target id equals this method's id adds its count to
     * calls; e.g. for method 7, an entry to 7 with count 3 raises calls by 3, while an entry to 9
     * leaves it unchanged.
     */
    public void addEntry(ObjectReference annotation) {
        entries.add(annotation);
        if (annotation.getToId().equals(methodId))
            calls += annotation.getCount();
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

    public void readFrom(DataReader in) throws IOException {
        methodId = _Long.valueOf(in.readId());

        total = in.readLong();
        inherited = in.readLong();
    }

    public void writeTo(DataWriter out) throws IOException {
        throw new UnsupportedOperationException();
    }


    public String toString() {
        return methodId+": total: "+total+", inh: "+inherited+", calls: "+calls;
    }
}
