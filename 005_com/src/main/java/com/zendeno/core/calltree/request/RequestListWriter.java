/*
 * Holds a list of ObjectLocation values, passed through PayloadList.orEmptyPayloads at
 * construction, and writes it through PayloadList.writeFilters. readFrom always throws
 * UnsupportedOperationException.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.comm.AgentEvent;
import com.zendeno.agent.comm.DataCursor;
import com.zendeno.agent.comm.ObjectReadable;
import com.zendeno.core.model.ObjectLocation;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class RequestListWriter implements ObjectReadable {
    private final List<ObjectLocation> locations;

    public RequestListWriter(List<ObjectLocation> locations) {
        this.locations = PayloadList.orEmptyPayloads(locations);
    }

    public List<ObjectLocation> getLocations() {
        // Falls back to an empty list when the stored list is null, so callers never receive null
        // from here.
        return locations == null ? Collections.<ObjectLocation>emptyList() : locations;
    }

    @Override
    public void readFrom(AgentEvent event, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(DataCursor dataCursor, int version) throws IOException {
        PayloadList.writeFilters(locations, dataCursor, version);
    }
}
