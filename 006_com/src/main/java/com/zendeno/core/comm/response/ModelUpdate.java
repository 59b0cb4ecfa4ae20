package com.zendeno.core.comm.response;

import java.util.List;

/**
 * Result of a path search between two heap objects: the path steps from the first object to the
 * second, null when no path was found, or only the out-of-memory flag when the search ran out of
 * memory.
 */
public class ModelUpdate extends ProfilingData {
    private List paths;
    private boolean outOfMemory;

    public ModelUpdate(List paths) {
        this.paths = paths;
    }

    public ModelUpdate(boolean outOfMemory) {
        this.outOfMemory = outOfMemory;
    }

    public List getPaths() {
        return paths;
    }

    public boolean isOutOfMemory() {
        return outOfMemory;
    }

    public boolean isBlocking() {
        return true;
    }

    public boolean isCacheable() {
        return false;
    }
}
