package com.zendeno.core.heap;

import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.CallNodeData;

/**
 * Minimal object interface for collecting heap object statistics.
 */
public interface CallRecorder {

    /**
     * CallStats counts CONCRETE_CLASS and INSTANCE_OF_CLASS as concrete and all other kinds as
     * other.
     */
    public HeapItemType getKind();

    public CallNodeData getClassRef();

    public long getThread();

    public int getAllocationTime();

    public int getShallowSize();

    public long getIndex();
}
