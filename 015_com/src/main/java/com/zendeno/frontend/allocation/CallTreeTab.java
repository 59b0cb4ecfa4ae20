/*
 * Allocation call tree controller. It creates an AllocationCallTreeView bound to itself, exposes
 * that view's root nodes and call tree context, and reports "call tree" as its toolbar statistics
 * name.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.views.SessionFrontend;
import com.zendeno.frontend.calltree.tracking.CallTreeContext;

import java.util.List;

public class CallTreeTab extends ViewController {

    public CallTreeTab(SessionFrontend frontend) {
        super(frontend);
    }

    @Override
    protected AllocationViewBase createView() {
        return new AllocationCallTreeView(getFrontend(), this);
    }

    protected AllocationCallTreeView getAllocationCallTreeView() {
        // The cast relies on the view having come from createView, which builds an
        // AllocationCallTreeView.
        return (AllocationCallTreeView) super.getView();
    }

    public List<ObjectLocation> getRootNodes() {
        return getAllocationCallTreeView().getRootNodes();
    }

    public CallTreeContext getCallTreeContext() {
        return getAllocationCallTreeView();
    }

    @Override
    public String getToolbarStatisticsName() {
        return "call tree";
    }

    /**
     * Narrows the inherited view accessor through the same cast.
     */
    @Override
    protected AllocationViewBase getView() {
        return getAllocationCallTreeView();
    }

}
