package com.zendeno.core.calltree;

import com.zendeno.core.model.CallTree;

/**
 * Applies a view filter to a call tree and reports node mappings to the listener.
 */
public interface ViewFilterApplier
{
    public CallTree applyViewFilter(CallTree root, NodeMappingListener listener, boolean includeUnfinishedAsyncOverhead, boolean keepProcessingTime);
}
