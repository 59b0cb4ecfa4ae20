/*
 * Keeps an allocation call tree in step with the heap walker's current object set and reports
 * which tree nodes are selected to the shared AllocationsView. Incoming trees go through
 * updateTree. With auto refresh off, updateTree only re-enables the actions. Otherwise it calls
 * updateTreeWithOptions, which records the object set number as lastRevision, rebuilds the tree in
 * the superclass and then pushes the selection. Subclasses compare lastRevision with
 * getCurrentRevision in refreshIfChanged and build their summary and request from that selection.
 * Grouping type, the use action, summary rows and export output are delegated to the
 * AllocationsView passed in.
 */
package com.zendeno.frontend.heapwalker.allocations;

import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.session.view.Metric;

import com.zendeno.session.Session;
import com.zendeno.session.view.MonitorTrackView;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.c.request.BaseMessage;
import com.zendeno.core.model.CallNode2;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SnapshotView;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.export.ViewFilterPanel;
import com.zendeno.frontend.tree.SortMenuBuilder;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.heapwalker.HeapWalkerDataCache;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SelectionStep;
import com.zendeno.frontend.heapwalker2.AllocationsView;
import com.zendeno.frontend.memory.allocation.AllocationTreeNode;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreePath;

public abstract class AbstractAllocationView extends com.zendeno.frontend.memory.allocation.AbstractAllocationView {
    /**
     * Shared allocations view holding the grouping type, the selected objects and the actions, so
     * every grouping and selection getter and setter here goes through it.
     */
    private AllocationsView viewMode;

    /**
     * When false, updateTree skips non-null trees apart from enabling the actions; a null tree
     * turns it back on.
     */
    private boolean autoRefresh = true;
    /**
     * Number of the object set the shown tree was built from, or -1 when no tree is shown or a
     * rebuild is forced; refreshIfChanged compares it with getCurrentRevision.
     */
    protected int lastRevision = -1;
    /**
     * Passed as the userInitiated flag of the next updateTree call and cleared after it.
     */
    private boolean pendingRefresh;


    public AbstractAllocationView(AllocationsView viewMode, com.zendeno.frontend.views.HeapWalkerView session, String title) {
        // The superclass receives a view made by AllocationsView.createView from the same session,
        // while the given viewMode is kept separately for delegation.
        super(session, AllocationsView.createView(session));
        this.viewMode = viewMode;
        setPanelName(title);
    }

    public void setRefreshEnabled(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
        // Resetting to -1 makes the next refreshIfChanged see a change and request data again,
        // unless there is no object set and getCurrentRevision is -1 as well.
        lastRevision = -1;
    }
    
    public void setPendingRefresh(boolean pendingRefresh) {
        this.pendingRefresh = pendingRefresh;
    }

    @Override
    public GroupingType getAggregationLevel() {
        return viewMode.getGroupingType();
    }
    
    @Override
    public void setGroupingType(GroupingType aggregator) {
        viewMode.setGroupingType(aggregator);
    }


    @Override
    public synchronized void updateTree(CallNode2 profilingNode) {
        // with auto refresh off, new data only re-enables the actions
        if (profilingNode != null && !autoRefresh) {
            viewMode.setActionsEnabled(true);
            return;
        }

        // A non-null tree reaching this line turns auto refresh off. Example: with auto refresh
        // on, tree A is built and autoRefresh becomes false. Tree B then only enables the actions.
        // A null tree, or setRefreshEnabled(true), turns it back on.
        autoRefresh = profilingNode == null;
        updateTreeWithOptions(profilingNode, pendingRefresh, null);
        // Consumed once: only the update right after setPendingRefresh(true) is marked as user
        // initiated.
        pendingRefresh = false;
    }
    
    
    protected int getCurrentRevision() {
        // -1 without an object set (no heap dump yet), the value lastRevision has when no data is shown.
        HeapDumpSetData set = viewMode.getView().getHeapWalker().getCurrentObjectSet();
        return set != null ? set.getSetNumber() : -1;
    }


    @Override
    public synchronized void updateTreeWithOptions(CallNode2 profilingNode, boolean userInitiated, List refreshRequests) {
        // Actions are usable only while a tree is present.
        viewMode.setActionsEnabled(profilingNode != null);
        if (profilingNode != null)
            lastRevision = getCurrentRevision();
        else
            lastRevision = -1;
        // The revision is recorded before the superclass rebuilds the tree, and the selection is
        // pushed only afterwards so it reflects the new nodes.
        super.updateTreeWithOptions(profilingNode, userInitiated, refreshRequests);
        updateSelectedInstances();
    }
    
    
    @Override
    public void valueChanged(TreeSelectionEvent e) {
        updateSelectedInstances();
    }
    
    /**
     * Collects the selected AllocationTreeNodes whose markSiblings call returns true and whose
     * call node id is found in the snapshot session's identity map, then hands them to the
     * AllocationsView.
     */
    protected void updateSelectedInstances() {
        AllocationTreeNode[] selection = null;
        TreePath[] paths = getTree().getSelectionPaths();
        List selectedNodes = new ArrayList();
        if (paths != null && paths.length > 0) {
            SnapshotView session = getAllocationsView().getView().getHeapWalker().getSnapshotSession();
            for (TreePath p : paths) { 
                CallTreeNode selectedNode = (CallTreeNode) p.getLastPathComponent();
                if (!(selectedNode instanceof AllocationTreeNode))
                    continue;
                
                // markSiblings runs for each selected allocation node; only nodes for which it
                // returns true go on to the identity lookup.
                if (((AllocationTreeNode) selectedNode).markSiblings()) {
                    if (session.getByIdentity().get(selectedNode.getCallNode().getNodeId()) != null)
                        selectedNodes.add((AllocationTreeNode) selectedNode);
                }
            }
        } 
        
        // With no matching node, selection stays null, so setSelectedObjects receives null rather
        // than a zero-length array.
        if (selectedNodes.size() > 0)
            selection = (AllocationTreeNode[]) selectedNodes.toArray(new AllocationTreeNode[selectedNodes.size()]);
        
        viewMode.setSelectedObjects(selection);
    }


    /**
     * Returns the allocations settings view of the frame's Session, or null when the frame has no
     * Session.
     */
    public MonitorTrackView getHeapSnapshot() {
        // Requires the heap walker's session to be a FrontendFrame; any other type fails this
        // cast.
        Session session = ((FrontendFrame) viewMode.getView().getHeapWalker().getSession()).getSession2();
        if (session != null)
            return session.getHeapWalkerAllocationsView();
        else
            return null;
    }
    
    @Override
    protected boolean hasHideButton() {
        return false;
    }

    @Override
    protected SortMenuBuilder createMenuBuilder() {
        return new AllocationTreePanel(this);
    }


    public abstract SelectionStep createSummary();

    public abstract BaseMessage createRequest();

    public abstract void refreshIfChanged(boolean liveMode);
    
    public AllocationsView getAllocationsView() {
        return viewMode;
    }
    
    protected HeapWalkerView getSessionView() {
        return getAllocationsView().getView().getHeapWalker();
    }

    @Override
    protected void expandSelectedNode() {
        // Expanding the selected node runs the AllocationsView's use step instead.
        viewMode.use();
    }
    
    @Override
    protected String getStatisticsName() {
        // The statistics name is the key of the heap walker's current dump.
        return viewMode.getView().getHeapWalker().getCurrentDump().getKey();
    }

    @Override
    protected void onInit() {
        super.onInit();
    }

    protected int getRevisionCount() {
        // Same number getCurrentRevision returns, but without its null check, so a current object
        // set must exist.
        return viewMode.getView().getHeapWalker().getCurrentObjectSet().getSetNumber();
    }

    protected HeapWalkerDataCache getProfilingData() {
        return viewMode.getView().getHeapWalker().getCurrentDataCache();
    }
    
    @Override
    protected boolean isSortable2() {
        return true;
    }
    
    @Override
    protected void addHtmlItems(List summary) {
        // Export rows come in this order: the AllocationsView's rows first, then the aggregation
        // level label, then the superclass rows.
        viewMode.addSummaryRows(summary);
        summary.add(new SelectableItem("Aggregation level", getAggregationLevel().getLabel()));
        super.addHtmlItems(summary);
    }
 
    
    @Override
    protected synchronized boolean writeContent(PrintWriter out, File dir) {
        // Selection steps are written only after the superclass wrote its content; a false result
        // from it is passed on unchanged.
        if (!super.writeContent(out, dir))
            return false;
        
        viewMode.writeSelectionSteps(out, dir);
        
        return true;
    }
    
    @Override
    protected ViewFilterPanel getViewFilters() {
        return null;
    }
    
    @Override
    public MonitorTrackView getAllocationStatistics() {
        // Allocation statistics come from getHeapSnapshot, so they are null when the frame has no
        // Session.
        return getHeapSnapshot();
    }
    
    /**
     * Allocation trees have no time-unit call tree settings: their settings are the
     * MonitorTrackView of getAllocationStatistics. As memory.allocation.AllocationViewBase does,
     * no Metric is given (setUnits then leaves the units alone).
     */
    @Override
    public Metric getSnapshotStore() {
        return null;
    }

}
