/*
 * Extends AbstractRequest2 with a name, a collection of integer ids and an optional ViewFilter
 * probe, all written after the superclass fields. The ids can be replaced after construction
 * through setIds, and setProbe returns this for chaining. readFrom always throws
 * UnsupportedOperationException.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.comm.AgentEvent;
import com.zendeno.agent.comm.DataCursor;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.model.ViewFilter;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class IdCollectionRequest extends AbstractRequest2<IdCollectionRequest> {

    private String name;
    private Collection<Integer> ids;
    private ViewFilter probe;

    public IdCollectionRequest(AggregationLevel aggregationLevel, Set<ThreadRecord> selectedThreads, CallTreeScope selection, String name, Collection<Integer> ids, List<ObjectLocation> filters) {
        // No selected node and a null fourth argument are passed to the superclass.
        super(aggregationLevel, selectedThreads, null, null, selection, filters);
        this.name = name;
        this.ids = ids;
    }

    public void setIds(Collection<Integer> ids) {
        this.ids = ids;
    }

    public IdCollectionRequest setProbe(ViewFilter probe) {
        this.probe = probe;
        return this;
    }

    @Override
    public void writeTo(DataCursor dataCursor, int version) throws IOException {
        super.writeTo(dataCursor, version);
        // Here the probe comes before the name, the reverse of ProbeRequest2, where the name
        // precedes the probe fields.
        ViewFilter.writeNullable(probe, dataCursor);
        dataCursor.writeUTF(name);
        // Null ids write a count of 0, like an empty collection. Otherwise the count is followed
        // by each id in the collection's iteration order. A null element throws
        // NullPointerException when it is unboxed.
        if (ids == null) {
            dataCursor.writeInt(0);
        } else {
            dataCursor.writeInt(ids.size());
            for (Integer id : ids) {
                dataCursor.writeInt(id);
            }
        }
    }

    @Override
    public void readFrom(AgentEvent event, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        return name;
    }

    public ViewFilter getProbe() {
        return probe;
    }
}
