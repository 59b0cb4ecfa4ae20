/*
 * Aggregate built by collectTopLevel for one key object and marked as a single object. Its
 * instanceLevel flag comes from the request's recursive flag. In summarize, that flag decides
 * whether its biggest objects are grouped by class or listed by size.
 */
package com.zendeno.core.dominator;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.calltree.BaseTreeModel;

public class SingleObjectAggregate extends ClassLoaderNode
{
    private final boolean instanceLevel;

    public SingleObjectAggregate(HeapAnalysis heap, BaseTreeModel model, boolean instanceLevel) {
        super(heap, model);
        this.instanceLevel = instanceLevel;
    }

    public boolean getInstanceLevel() {
        return instanceLevel;
    }

    @Override
    public boolean isSingleObject()
    {
        return true;
    }

    @Override
    public boolean isClassNode()
    {
        return false;
    }
}
