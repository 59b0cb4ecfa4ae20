/*
 * Allocation call-tree variant, either plain or cumulated according to the cumulative flag. That
 * flag is passed into both the AllocationSpots table model and the AllocationTreeCommand. Node
 * counts come from an integer query sent over the frame's server connection. Loading asks the
 * controller for a subset using the current selection tree and selected keys.
 */
package com.zendeno.frontend.heapwalker.allocations;

import com.zendeno.core.comm.message.AllocationQuery;
import com.zendeno.core.comm.message.AllocationTreeCommand;
import com.zendeno.core.comm.message.Request;
import com.zendeno.frontend.detail.tree.NodeStats;
import com.zendeno.frontend.heapwalker.ComponentBase;
import com.zendeno.frontend.heapwalker.HeapWalkerController;
import com.zendeno.frontend.heapwalker.classes.AllocationsView;
import com.zendeno.frontend.memory.allocation.AllocationNode;
import com.zendeno.frontend.panel.AllocationSpots;
import com.zendeno.frontend.view.HeapWalkerView;

import java.util.ArrayList;
import java.util.List;

public class AllocationTree extends AllocationView
{
    private static final String ALLOCATION_TREE_KEY = "zendeno.views.heapwalker.allocations.tree";
    private boolean cumulative;

    public AllocationTree(AllocationsView owner, HeapWalkerView parent, boolean cumulative)
    {
        super(owner, parent, "Heap walker - Allocations");
        this.cumulative = cumulative;
    }

    public String toString()
    {
        return cumulative ? "Cumulated allocation tree " : "Allocation tree ";
    }

    public String getViewKey()
    {
        return ALLOCATION_TREE_KEY;
    }

    protected boolean isHotSpotView()
    {
        return false;
    }

    protected int getTreeNodeCount(NodeStats stats, int maxDepth)
    {
        // The node path is taken relative to the selected path and limited to maxDepth. The count
        // is whatever the server connection returns for the query.
        AllocationQuery query = new AllocationQuery(getNodePath(stats, getSelectedPath()), maxDepth);
        return getFrame().getServerConnection().sendIntQuery(query);
    }

    public ComponentBase createTableModel()
    {
        AllocationsView owner = getOwner();
        return new AllocationSpots(owner.getFilter(), owner.getSelectedNodes(), cumulative);
    }

    public Request createTreeRequest()
    {
        List paths = new ArrayList();
        AllocationsView owner = getOwner();
        AllocationNode[] selectedNodes = owner.getSelectedNodes();
        // Paths here are built with a null base, unlike the selection-relative path used for node
        // counts.
        for (AllocationNode node : selectedNodes) paths.add(getNodePath(node, null));
        return new AllocationTreeCommand(getSnapshotId(), paths, owner.getFilter().getFilterId(), cumulative);
    }

    protected void reloadTree()
    {
        // A reload always passes true, so the current selection is ignored.
        loadTree(true);
    }

    public void loadTree(boolean ignoreSelection)
    {
        AllocationsView owner = getOwner();
        HeapWalkerController profileData = owner.getContainer().getController();
        profileData.requestSubset(profileData.getCurrentSet(), owner.getFilter().getFilterId(), ignoreSelection, getSelectionTree(), getSelectedKeys());
    }

    public boolean isCumulative()
    {
        return cumulative;
    }

    public void setCumulative(boolean cumulative)
    {
        this.cumulative = cumulative;
        // The tree is reset after changing the flag so it is rebuilt in the new mode.
        resetTree();
    }
}
