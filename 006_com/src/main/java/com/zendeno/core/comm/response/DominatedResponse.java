package com.zendeno.core.comm.response;

import java.util.List;

/**
 * The objects an object dominates. Objects too small to be listed one by one are only counted:
 * their number, their total size and the size of the biggest of them.
 */
public class DominatedResponse extends ProfilingData {
    private List objects;
    private long maxCollapsedSize;
    private long collapsedSize;
    private int collapsedCount;

    public DominatedResponse(List objects, long maxCollapsedSize, long collapsedSize, int collapsedCount) {
        this.objects = objects;
        this.maxCollapsedSize = maxCollapsedSize;
        this.collapsedSize = collapsedSize;
        this.collapsedCount = collapsedCount;
    }

    public List getObjects() {
        return objects;
    }

    public long getMaxCollapsedSize() {
        return maxCollapsedSize;
    }

    public long getCollapsedSize() {
        return collapsedSize;
    }

    public int getCollapsedCount() {
        return collapsedCount;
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
