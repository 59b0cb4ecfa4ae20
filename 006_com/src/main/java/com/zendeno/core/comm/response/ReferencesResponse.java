package com.zendeno.core.comm.response;

import java.util.List;

/**
 * The references of one object as the heap analysis returns them. An exact response answers a
 * request for the references of a single object with a filter; a truncated one holds only the
 * first entries up to the requested limit.
 */
public class ReferencesResponse extends ProfilingData {
    private List references;
    private boolean singleObject;
    private boolean truncated;

    public ReferencesResponse(List references, boolean singleObject, boolean truncated) {
        this.references = references;
        this.singleObject = singleObject;
        this.truncated = truncated;
    }

    public List getReferences() {
        return references;
    }

    public boolean isSingleObject() {
        return singleObject;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }
}
