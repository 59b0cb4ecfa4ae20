package com.zendeno.core.comm.response;

import java.util.List;

/**
 * The biggest objects of a data set, as the heap analysis ranks them by retained size.
 */
public class BiggestObjectsResponse extends ProfilingData {
    private List objects;

    public BiggestObjectsResponse(List objects) {
        this.objects = objects;
    }

    public List getObjects() {
        return objects;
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
