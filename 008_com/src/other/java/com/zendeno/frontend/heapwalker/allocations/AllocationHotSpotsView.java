/*
 * Shows a flat allocation hot spot view for the nodes selected in the allocation heap walker. Both
 * createRequest and createTreeModel reduce the selection to its top-level nodes, so the query and
 * the description cover the same subtrees. setMinSize stores a threshold and loads data;
 * fillSummary later applies that threshold, expands the top-level rows and sets the model's
 * maximum value. refresh asks the heap walker view for instances only when the loaded level
 * differs from the current one.
 */
package com.zendeno.frontend.heapwalker.allocations;

import com.zendeno.core.comm.requests.HotSpotRequest;
import com.zendeno.core.comm.requests.queries.HotSpotQuery;
import com.zendeno.core.comm.requests.queries.RetainedQuery;
import com.zendeno.core.model.CallTreeData;
import com.zendeno.core.model.MethodLocation;
import com.zendeno.frontend.views.MainWindow;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.heap.walker.SelectionStep;
import com.zendeno.frontend.description.AllocationHotSpots;
import com.zendeno.frontend.heap.views.AllocationsView;
import com.zendeno.frontend.calltree.CallTreeBuilder;
import com.zendeno.frontend.views.shared.calltree.CallTreeHeader;
import com.zendeno.frontend.calltree.CallTreeModel;
import com.zendeno.frontend.calltree.ProfileTreeNode;
import com.zendeno.frontend.calltree.ThreadTreeTableRows;
import com.sylanex.ui.widgets.table.RowRenderer;
import com.sylanex.ui.widgets.table.TableDescriptor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public class AllocationHotSpotsView extends AllocationViewBase
{
    private static final String HOTSPOTS_PATH = "zendeno.views.heapwalker.allocations.hotspots";
    /**
     * Size threshold handed to the model in fillSummary. It starts at 0 and keeps the last value
     * given to setMinSize.
     */
    private long minSize;

    public AllocationHotSpotsView(AllocationsView heapWalker, MainWindow mainWindow)
    {
        super(heapWalker, mainWindow, "Heap walker - Allocation hot spots");
    }

    @Override
    public String getViewKey()
    {
        return HOTSPOTS_PATH;
    }

    /**
     * For a node whose parent is the root, returns whatever the connection returns for a hot spot
     * request keyed by the node's data key. firstIndex and maxChildren are not used, and deeper
     * nodes return 0 without any request.
     */
    @Override
    protected int requestChildren(ProfileTreeNode profileTreeNode, int firstIndex, int maxChildren)
    {
        // only top-level hot spot nodes are requested from the agent
        if (profileTreeNode.getParent().getParent() == null)
        {
            HotSpotRequest request = new HotSpotRequest(profileTreeNode.getData().getKey());
            return getSession().getConnection().sendHotSpotRequest(request);
        }
        return 0;
    }

    /**
     * With no selection support and a flat layout, this view only lists hot spots; it does not
     * feed the heap walker's selection.
     */
    @Override
    public boolean supportsSelection()
    {
        return false;
    }

    @Override
    public boolean isFlat()
    {
        return true;
    }

    @Override
    protected boolean supportsTotals()
    {
        return true;
    }

    /**
     * The threshold is stored before load is called, so any summary built from this load sees the
     * new value.
     */
    public void setMinSize(CallTreeData callTreeData, long threshold)
    {
        minSize = threshold;
        load(callTreeData);
    }

    @Override
    public RowRenderer createRowRenderer(TableDescriptor table, TreeCellRenderer renderer)
    {
        return new ThreadTreeTableRows(this, table, renderer);
    }

    @Override
    protected String getDisplayTitle()
    {
        return "Allocation Hot Spots";
    }

    @Override
    protected CallTreeHeader.NodeComparator createHeaderModel()
    {
        return new CallTreeHeader.NodeComparator();
    }

    @Override
    protected void fillSummary(CallTreeModel model, CallTreeBuilder builder)
    {
        // The threshold must be set on the model before the rows are walked, so this view's
        // cut-off is in place for the whole summary.
        model.setThreshold(minSize);

        long maxSize = 0;
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) model.getRoot();
        // Each top-level child is expanded, and the largest getTime among them becomes the model's
        // maximum. For example, times 40, 120 and 75 give a maximum of 120; with no children the
        // maximum stays 0.
        for (int i = 0; i < rootNode.getChildCount(); i++)
        {
            com.zendeno.frontend.views.base.calltree.CallTreeNode node = (com.zendeno.frontend.views.base.calltree.CallTreeNode) rootNode.getChildAt(i);
            node.setExpanded(true);
            maxSize = Math.max(maxSize, node.getData().getTime());
        }
        model.setMaxValue(maxSize);
    }

    @Override
    public SelectionStep createTreeModel()
    {
        AllocationsView heapWalker = getHeapWalker();
        // Uses the same top-level nodes as createRequest, together with the filter, the
        // include-filtered flag and the walker view as snapshot.
        return new AllocationHotSpots(heapWalker.getFilter(), getTopLevelNodes(),
                getHeapWalker().isIncludeFiltered(), getSnapshot());
    }

    @Override
    public RetainedQuery createRequest()
    {
        AllocationsView heapWalker = getHeapWalker();
        // The query starts at offset 0 and carries one method path per top-level node, plus the
        // filter mode and the include-filtered flag.
        return new HotSpotQuery(0, buildTopLevelRows(), heapWalker.getFilter().getFilterMode(),
                heapWalker.isIncludeFiltered());
    }

    /**
     * Keeps only the selected nodes that have no other selected node as an ancestor, in selection
     * order. For example, selecting A, its grandchild C and an unrelated B leaves A and B.
     */
    private com.zendeno.frontend.views.base.calltree.CallTreeNode[] getTopLevelNodes()
    {
        List<com.zendeno.frontend.views.base.calltree.CallTreeNode> topLevelNodes = new ArrayList<com.zendeno.frontend.views.base.calltree.CallTreeNode>();
        com.zendeno.frontend.views.base.calltree.CallTreeNode[] selectedNodes = getHeapWalker().getSelectedNodes();
        for (com.zendeno.frontend.views.base.calltree.CallTreeNode selectedNode : selectedNodes)
        {
            if (!isDescendantOfAny(selectedNode, selectedNodes))
                topLevelNodes.add(selectedNode);
        }
        return topLevelNodes.toArray(new com.zendeno.frontend.views.base.calltree.CallTreeNode[topLevelNodes.size()]);
    }

    private List<List<MethodLocation>> buildTopLevelRows()
    {
        // Each path is built from a top-level node with a null initial path; the order matches
        // getTopLevelNodes.
        List<List<MethodLocation>> rowLists = new ArrayList<List<MethodLocation>>();
        com.zendeno.frontend.views.base.calltree.CallTreeNode[] topLevelNodes = getTopLevelNodes();
        for (com.zendeno.frontend.views.base.calltree.CallTreeNode topLevelNode : topLevelNodes)
            rowLists.add(buildMethodPath(topLevelNode, null));

        return rowLists;
    }

    private boolean isDescendantOfAny(com.zendeno.frontend.views.base.calltree.CallTreeNode node,
                                      com.zendeno.frontend.views.base.calltree.CallTreeNode[] selectedNodes)
    {
        for (com.zendeno.frontend.views.base.calltree.CallTreeNode selectedNode : selectedNodes)
        {
            // The identity check stops a node from matching itself as its own ancestor; elements
            // are compared by reference.
            if (selectedNode != node && node.isNodeAncestor(selectedNode))
                return true;
        }
        return false;
    }

    @Override
    public void refresh(boolean reload)
    {
        // Requests new instances for the current set only when the last loaded level differs from
        // the walker's current level; the reload argument is not used. Actions stay disabled until
        // a later load or reload enables them again.
        if (lastLevel != getCurrentLevel())
        {
            AllocationsView view = getHeapWalker();
            view.setActionsEnabled(false);
            HeapWalkerView heapWalker = view.getHost().getWalkerView();
            heapWalker.requestInstances(heapWalker.getCurrentSet(),
                    view.getFilter().getFilterMode(), view.isIncludeFiltered());
        }
    }
}
