package com.zendeno.core.comm.response;

import java.util.ArrayList;

/**
 * Cumulated references of the heap walker's current object set as the heap analysis returns
 * them: one row per referring or referenced class and reference kind.
 */
public class ReferenceListResponse extends ProfilingData {
    private ArrayList rows;

    public ReferenceListResponse(ArrayList rows) {
        this.rows = rows;
    }

    public ArrayList getRows() {
        return rows;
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
