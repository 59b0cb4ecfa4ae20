package com.zendeno.core.heap;

/**
 * An object of a heap dump with its class and the memory it takes itself and retains.
 */
public class HeapObject {
    private final long id;
    private final String className;
    private final long shallowSize;
    private final long retainedSize;

    public HeapObject(long id, String className, long shallowSize, long retainedSize) {
        this.id = id;
        this.className = className;
        this.shallowSize = shallowSize;
        this.retainedSize = retainedSize;
    }

    public long getId() {
        return id;
    }

    public String getClassName() {
        return className;
    }

    public long getShallowSize() {
        return shallowSize;
    }

    public long getRetainedSize() {
        return retainedSize;
    }
}
