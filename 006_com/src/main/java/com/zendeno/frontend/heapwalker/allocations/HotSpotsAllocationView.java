/*
 * Shows allocation hot spots as a list of top-level nodes below a hidden root, each listing all
 * its children and drawn as bars scaled between a threshold and the largest hot spot value.
 * Selected nodes are reduced to those with no selected ancestor. They then feed both the
 * AllocationHotSpots summary step and a NestedListMessage request carrying their paths, the
 * grouping type and the filtered-to-caller flag. refreshIfChanged compares the object set number
 * of the last built tree with the current one. On a mismatch it disables the actions and asks the
 * heap walker for the set again.
 */
package com.zendeno.frontend.heapwalker.allocations;

import com.zendeno.core.comm.command.LongValueCommand;
import com.zendeno.core.comm.c.request.BaseMessage;
import com.zendeno.core.comm.c.request.NestedListMessage;
import com.zendeno.core.model.CallNode2;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.calltree2.CallTree;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.MetricTreeTableRenderer;
import com.zendeno.frontend.calltree2.NodeComparator;
import com.zendeno.frontend.calltree2.TreeNodeBuilder;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SelectionStep;
import com.zendeno.frontend.i.c.details.AllocationHotSpots;
import com.zendeno.frontend.heapwalker2.AllocationsView;
import com.zendeno.frontend.memory.allocation.AllocationTreeNode;
import com.welneria.framework.gui.treetable.AbstractTreeTable;
import com.welneria.framework.gui.treetable.TreeTableRowRenderer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class HotSpotsAllocationView extends AbstractAllocationView {
    private static final String VIEW_ID = "zendeno.views.heapwalker.allocations.hotspots";
    /**
     * Lower end of the bar range, set through setThreshold and applied in onTreeBuilt.
     */
    private long threshold;

    public HotSpotsAllocationView(AllocationsView layoutContext, com.zendeno.frontend.views.HeapWalkerView session) {
        super(layoutContext, session, "Heap walker - Allocation hot spots");
    }


    @Override
    public String getPanelTitle() {
        return VIEW_ID;
    }

    @Override
    protected int countMatchingNodes(CallTreeNode parentNode, int startIndex, int endIndex) {
        // For a node whose parent is the root, the count comes from executing a LongValueCommand
        // with its node id on the frame's session control; deeper nodes count as 0.
        if (parentNode.getParent().getParent() == null) { // top-level hot spot directly below the root
            LongValueCommand command = new LongValueCommand(parentNode.getCallNode().getNodeId());
            return ((FrontendFrame) getSession()).getSessionControl().execute(command);
        } else
            return 0;
    }

    
    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean isSortable() {
        return true;
    }

    @Override
    protected boolean isSourceEnabled() {
        return true;
    }
    
    
    /**
     * Stores the threshold before rebuilding, because onTreeBuilt reads it; the rebuild goes
     * through updateTree and so follows its auto refresh rule.
     */
    public void setThreshold(CallNode2 node, long threshold) {
        this.threshold = threshold;
        updateTree(node);
    }
    
    @Override
    public TreeTableRowRenderer createRenderer(AbstractTreeTable treeTable, TreeCellRenderer baseRenderer) {
        return new MetricTreeTableRenderer(this, treeTable, baseRenderer);
    }
    
    @Override
    public String getTitle() {
        return ("Allocation Hot Spots");
    }

    @Override
    protected NodeComparator createNodeComparator() {
        return new NodeComparator(this);
    }
    
    @Override
    protected void onTreeBuilt(CallTree tree, TreeNodeBuilder builder) {
        // The threshold becomes the lower end of the bar range.
        tree.setRangeStart(threshold);

        long maxValue = 0;
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getRoot();
        // Example: hot spots with values 40, 250 and 90 give a range end of 250; with no hot spots
        // it stays 0.
        for (int j = 0; j < root.getChildCount(); j++) {
            AllocationTreeNode instancesData = (AllocationTreeNode) root.getChildAt(j);
            // Each hot spot lists all of its children instead of a limited subset.
            instancesData.setShowAllChildren(true);
            maxValue = Math.max(maxValue, instancesData.getCallNode().getValue());
        }
        // The base model's range end is the maximum the bar renderer scales to.
        tree.setRangeEnd(maxValue);
    }

    
    @Override
    public SelectionStep createSummary() {
        AllocationsView view = getAllocationsView();
        // The summary uses only the root-most selected nodes, plus the grouping type, the
        // filtered-to-caller flag and the heap walker view.
        return new AllocationHotSpots(view.getGroupingType(), collectRootNodes(), getAllocationsView().isAddFilteredToCaller(), getSessionView());
    }
    
    @Override
    public BaseMessage createRequest() {
        AllocationsView viewMode = getAllocationsView();
        // Request fields: 0, one path per root-most selected node, the grouping type id and the
        // filtered-to-caller flag.
        return new NestedListMessage(0, collectRequestPaths(), viewMode.getGroupingType().getId(), viewMode.isAddFilteredToCaller());
    }

    // selected nodes without a selected ancestor
    private AllocationTreeNode[] collectRootNodes() {
        List roots = new ArrayList();
        AllocationTreeNode[] children = getAllocationsView().getSelectedObjects();
        // Example: with A and its child B selected, B is dropped as a descendant of A and only A
        // is kept; an unrelated selected node C would be kept as well.
        for (AllocationTreeNode node : children) {
            if (!isDescendantOfAny(node, children))
                roots.add(node);
        }
        return (AllocationTreeNode[]) roots.toArray(new AllocationTreeNode[roots.size()]);
    }
    
    private List collectRequestPaths() {
        List paths = new ArrayList();
        AllocationTreeNode[] roots = collectRootNodes();
        for (AllocationTreeNode root : roots) {
            // Each path is built by buildPathEntries starting from the node with a null parent
            // path.
            paths.add(buildPathEntries((CallTreeNode) root, (TreePath) null));
        }
        return paths;
    }

    /**
     * True when any other node of the array is an ancestor of node; the node itself is skipped so
     * it is never compared with itself.
     */
    private boolean isDescendantOfAny(AllocationTreeNode node, AllocationTreeNode[] allNodes) {
        for (AllocationTreeNode over : allNodes) {
            if (over == node)
                continue;
            if (node.isNodeAncestor(over))
                return true;
        }
        return false;
    }
    
    @Override
    public void refreshIfChanged(boolean liveMode) {        
        // Equal numbers mean the tree already matches the current object set; -1 on both sides,
        // meaning no set and no tree, also requests nothing.
        if (lastRevision != getCurrentRevision()) {
            AllocationsView view = getAllocationsView();
            // Actions stay disabled until a new tree arrives; updateTreeWithOptions enables them
            // again for a non-null tree.
            view.setActionsEnabled(false);
            HeapWalkerView owner = view.getView().getHeapWalker();
            owner.requestSetWithLimit(owner.getCurrentObjectSet(), view.getGroupingType().getId(), view.isAddFilteredToCaller());
        }
    }

}
