/*
 * Holds the call-tree view state for an allocation panel, adding a ThreadFilter to the base
 * memento. Queries for selected root frames and removed nodes are answered from that filter, and
 * setters write into it with this memento passed along. onChange clears the filter after the base
 * handling, and copy puts a filter.copy() into the copied memento instead of sharing the field.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.frontend.calltree2.CallTreeSelection;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.ThreadFilter;
import com.zendeno.frontend.calltree2.ThreadTreeMemento;
import com.zendeno.frontend.views.toolbar.calltree.removal.NodeRemovals;

import java.util.List;

public class AllocationMonitorMemento extends ThreadTreeMemento implements CallTreeSelection {

    /**
     * Starts as a new, empty filter for each instance; copy replaces it on the duplicate.
     */
    private ThreadFilter filter = new ThreadFilter();

    public AllocationMonitorMemento(AllocationCallTreePanel snapshot) {
        super(snapshot);
    }

    protected AllocationCallTreePanel snapshot() {
        return (AllocationCallTreePanel) super.getHost();
    }

    @Override
    public List<FrameLocation> getSelectedNodes() {
        return filter.getThreads();
    }

    @Override
    public NodeRemovals getRemovedNodes() {
        return filter.getState();
    }

    @Override
    public void setRemovedNodes(NodeRemovals removedNodes) {
        filter.setState(removedNodes, this);
    }

    @Override
    public void convertFrames(List<FrameLocation> roots) {
        filter.setThreads(roots, this);
    }

    @Override
    public void onChange() {
        super.onChange();

        // The base onChange runs first, then the filter is cleared.
        filter.clear(this);
    }

    @Override
    public String toString() {
        return "AllocationMonitorMemento{" + describeState() + '}';
    }

    @Override
    protected String describeState() {
        return super.describeState() +
               ", rootPath=" + filter.getThreads();
    }

    @Override
    public ThreadTreeMemento copy() {
        AllocationMonitorMemento memento = (AllocationMonitorMemento) super.copy();

        memento.filter = this.filter.copy();
        return memento;
    }

    /**
     * Returns the same host as the base getter, cast to AllocationCallTreePanel through
     * snapshot().
     */
    @Override
    protected CallTreeView getHost() {
        return snapshot();
    }
}
