package com.zendeno.frontend.probe.hotspot;

import com.zendeno.core.model.CallTree;

/**
 * Node for the part of a hot spot's count and value that is not covered by its child nodes.
 */
public class RemainderNode extends CallTree {
    
    /**
     * Value and count are the hot spot's totals minus the sums of its operation children, so both
     * are positive in at least one of the two.
     */
    public RemainderNode(long value, int count, long id) {
        super(id, (short)0);
        setValue(value);
        setCallCount(count);
    }
    
}
