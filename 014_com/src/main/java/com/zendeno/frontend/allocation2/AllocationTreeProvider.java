/*
 * Allocation data source whose delegate is an AllocationTreeView, exposing the delegate's root
 * nodes and using it as the call tree context. Each accessor reaches the delegate through a cast.
 */
package com.zendeno.frontend.allocation2;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.views2.MemoryView;
import com.zendeno.frontend.calltree2.CallTreeContext;

import java.util.List;

public class AllocationTreeProvider extends AllocationView {
    public AllocationTreeProvider(MemoryView host) {
        super(host);
    }

    @Override
    protected AllocationView2 createDelegate() {
        return new AllocationTreeView(getAggregationLevel(), this);
    }

    protected AllocationTreeView getTreeDelegate() {
        return (AllocationTreeView) super.getDelegate();
    }

    public List<ObjectLocation> getRootNodes() {
        return getTreeDelegate().getRootNodes();
    }

    public CallTreeContext getContext() {
        return getTreeDelegate();
    }

    /**
     * The override returns the same delegate, but only after the cast in getTreeDelegate, so a
     * delegate of any other type fails here with a ClassCastException.
     */
    @Override
    protected AllocationView2 getDelegate() {
        return getTreeDelegate();
    }
}
