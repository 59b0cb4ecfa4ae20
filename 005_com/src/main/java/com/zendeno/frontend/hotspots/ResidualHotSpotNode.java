package com.zendeno.frontend.hotspots;

import com.zendeno.core.model.CallTreeNode2;

/**
 * Holds the part of a hot spot's value and count that is not covered by its child nodes.
 */
public class ResidualHotSpotNode extends CallTreeNode2
{
    /**
     * The value and count are set after construction. The id is the profiling root id, and the
     * second argument is always 0.
     */
    public ResidualHotSpotNode(long value, int count, long methodId)
    {
        super(methodId, (short) 0);
        setValue(value);
        setCount(count);
    }
}
