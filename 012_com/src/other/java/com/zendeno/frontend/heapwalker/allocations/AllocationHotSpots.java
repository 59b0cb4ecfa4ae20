/*
 * Flat hot-spot variant of the allocation view. It is sortable, its rows are not selectable, and
 * it does no per-node server counting. On each sizing, every top-level node is marked as top
 * level, and the model is scaled from a caller-set minimum up to the largest top-level value.
 * Requests send each selected node's trace ids together with the owner's filter id and hot-spot
 * mode. Loading asks the controller for samples instead of a subset.
 */
package com.zendeno.frontend.heapwalker.allocations;

import com.app.ui.treetable.TreeTableRenderer;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.comm.message.LongListCommand;
import com.zendeno.core.comm.message.Request;
import com.zendeno.frontend.detail.tree.CallTreeSorting;
import com.zendeno.frontend.detail.tree.NodeRenderer;
import com.zendeno.frontend.detail.tree.NodeStats;
import com.zendeno.frontend.detail.tree.CallTreeModel;
import com.zendeno.frontend.heapwalker.classes.AllocationsView;
import com.zendeno.frontend.heapwalker.ComponentBase;
import com.zendeno.frontend.heapwalker.HeapWalkerController;
import com.zendeno.frontend.memory.allocation.AllocationNode;
import com.zendeno.frontend.memory.allocation.AllocationNodeRenderer;
import com.zendeno.frontend.panel.HotSpotList;
import com.zendeno.frontend.view.HeapWalkerView;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public class AllocationHotSpots extends AllocationView
{
    private static final String HOT_SPOTS_KEY = "zendeno.views.heapwalker.allocations.hotspots";
    private long minSize;

    public AllocationHotSpots(AllocationsView owner, HeapWalkerView parent)
    {
        super(owner, parent, "Heap walker - Allocation hot spots");
    }

    public String getViewKey()
    {
        return HOT_SPOTS_KEY;
    }

    protected int getTreeNodeCount(NodeStats stats, int maxDepth)
    {
        // Always 0, with no server query, unlike AllocationTree.
        return 0;
    }

    public boolean isCumulatedTree()
    {
        return false;
    }

    public boolean isTableSortable()
    {
        return true;
    }

    protected boolean isHotSpotView()
    {
        return true;
    }

    public void setMinSize(CallTreeNode selectedObject, long minSize)
    {
        this.minSize = minSize;
        // minSize is stored before updating so that the next sizeColumns uses it. The base
        // updateTree may still ignore a non-null node while showingAll is false.
        updateTree(selectedObject);
    }

    public TreeTableRenderer createTableCellRenderer(JTable treeTable, TreeCellRenderer treeCellRenderer)
    {
        return new NodeRenderer(treeTable, treeCellRenderer);
    }

    public String toString()
    {
        return "Allocation hot spots ";
    }

    protected String getHeaderTitle()
    {
        return "Allocation Hot Spots";
    }

    protected boolean isSelectionEnabled()
    {
        return false;
    }

    protected CallTreeSorting.NodeComparator createSorter()
    {
        return new CallTreeSorting.NodeComparator();
    }

    protected TreeCellRenderer createTreeRenderer()
    {
        return new AllocationNodeRenderer(this);
    }

    protected void sizeColumns(CallTreeModel model)
    {
        // The lower bound is the stored minSize. The upper bound is the largest value among the
        // root's direct children, or 0 when the root has none. Example: child values 10, 40 and 25
        // give an upper bound of 40.
        model.setLowerBound(minSize);

        long maxSize = 0;
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) model.getRoot();
        for(int i = 0; i < rootNode.getChildCount(); i++)
        {
            // The cast assumes every direct child of the root is an AllocationNode.
            AllocationNode node = (AllocationNode) rootNode.getChildAt(i);
            node.setTopLevel(true);
            maxSize = Math.max(maxSize, node.getStats().getValue());
        }

        model.setUpperBound(maxSize);
    }

    public ComponentBase createTableModel()
    {
        AllocationsView owner = getOwner();
        return new HotSpotList(owner.getFilter(), owner.getSelectedNodes(), getOwner().getHotSpotMode());
    }

    public Request createTreeRequest()
    {
        List treeNodes = new ArrayList();
        AllocationsView owner = getOwner();
        AllocationNode[] selectedNodes = owner.getSelectedNodes();
        // The list gets one entry per selected node, in selection order, each holding that node's
        // trace ids.
        for (AllocationNode node : selectedNodes) treeNodes.add(node.getTrace().getIds());
        return new LongListCommand(getSnapshotId(), treeNodes, owner.getFilter().getFilterId(), owner.getHotSpotMode());
    }

    public void loadTree(boolean ignoreSelection)
    {
        AllocationsView owner = getOwner();
        HeapWalkerController profileData = owner.getContainer().getController();
        profileData.requestSamples(profileData.getCurrentSet(), owner.getFilter().getFilterId(), owner.getHotSpotMode());
    }
}
