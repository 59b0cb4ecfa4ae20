/*
 * Shows the allocation tree for the nodes selected in the heap walker, either plain or cumulated,
 * as a tree or as a tree map. createRequest turns the selection into an AllocationTreeQuery, and
 * createTreeModel picks a tree-map or call-tree description by display mode. refresh asks the
 * walker view for object groups when the loaded level differs from the current one, and onLoaded
 * calls it after each load. setCumulated and reset clear lastLevel, so the next refresh always
 * requests data.
 */
package com.zendeno.frontend.heapwalker.allocations;

import com.zendeno.core.comm.requests.BacktraceRequest;
import com.zendeno.core.comm.requests.queries.AllocationTreeQuery;
import com.zendeno.core.comm.requests.queries.RetainedQuery;
import com.zendeno.frontend.ui.common.view.DisplayMode;
import com.zendeno.frontend.ui.common.view.ViewCategory;
import com.zendeno.frontend.views.MainWindow;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.heap.walker.SelectionStep;
import com.zendeno.frontend.description.AllocationCallTree;
import com.zendeno.frontend.description.CumulatedStackDescription;
import com.zendeno.frontend.heap.views.AllocationsView;
import com.zendeno.frontend.calltree.ProfileTreeNode;
import com.zendeno.frontend.views.shared.calltree.TreeSelector;
import com.sylanex.widgets.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTree;

public class AllocationTreeView extends AllocationViewBase
{
    private static final String TREE_PATH = "zendeno.views.heapwalker.allocations.tree";
    private static final String TREE_MAP_PATH = "zendeno.views.heapwalker.allocations.treeMap";
    /**
     * Created in initialize before the base initialization runs; setViewType changes its mode. It
     * is null until initialize has run.
     */
    private ViewCategory filter;
    private boolean cumulated;

    public AllocationTreeView(AllocationsView heapWalker, MainWindow mainWindow, boolean cumulated)
    {
        super(heapWalker, mainWindow, "Heap walker - Allocations");
        this.cumulated = cumulated;
    }

    @Override
    public String toString()
    {
        return cumulated ? "Cumulated allocation tree " : "Allocation tree ";
    }

    @Override
    public String getViewKey()
    {
        // The key depends on the display mode, so tree and tree map report different view keys.
        return getDisplayMode() == DisplayMode.TREE_MAP
                ? TREE_MAP_PATH
                : TREE_PATH;
    }

    @Override
    protected boolean supportsTotals()
    {
        return false;
    }

    /**
     * Unlike the hot spot view, children are requested for nodes at any depth, paged by firstIndex
     * and maxChildren. The path is built from the node and getInitialPath().
     */
    @Override
    protected int requestChildren(ProfileTreeNode profileTreeNode, int firstIndex, int maxChildren)
    {
        BacktraceRequest request = new BacktraceRequest(buildMethodPath(profileTreeNode, getInitialPath()),
                maxChildren, firstIndex);
        return getSession().getConnection().sendRequest(request);
    }

    @Override
    public SelectionStep createTreeModel()
    {
        AllocationsView heapWalker = getHeapWalker();
        // Tree map mode uses a cumulated stack description, which takes no cumulated flag; every
        // other mode passes the flag to the allocation call tree.
        if (getDisplayMode() == DisplayMode.TREE_MAP)
            return new CumulatedStackDescription(heapWalker.getFilter(),
                    heapWalker.getSelectedNodes(), getSnapshot());
        else
            return new AllocationCallTree(heapWalker.getFilter(),
                    heapWalker.getSelectedNodes(), cumulated, getSnapshot());
    }

    @Override
    public RetainedQuery createRequest()
    {
        List<AllocationTreeQuery.Entry> entryList = new ArrayList<AllocationTreeQuery.Entry>();
        AllocationsView heapWalker = getHeapWalker();
        com.zendeno.frontend.views.base.calltree.CallTreeNode[] selectedNodes = heapWalker.getSelectedNodes();
        for (com.zendeno.frontend.views.base.calltree.CallTreeNode selectedNode : selectedNodes)
        {
            // a flagged node is queried through its parent
            com.zendeno.frontend.views.base.calltree.CallTreeNode baseNode = selectedNode.isFlagged()
                    ? (com.zendeno.frontend.views.base.calltree.CallTreeNode) selectedNode.getParent()
                    : selectedNode;
            // Cumulation is requested only for unflagged nodes. For example, with cumulated true,
            // a flagged node yields its parent's path with false, and an ordinary node yields its
            // own path with true.
            entryList.add(new AllocationTreeQuery.Entry(buildMethodPath(baseNode, null), cumulated && !selectedNode.isFlagged()));
        }

        // The aggregation level sent is the current object set's index.
        return new AllocationTreeQuery(getAggregationLevel(), entryList, heapWalker.getFilter().getFilterMode());
    }

    @Override
    protected void onLoaded()
    {
        // Each finished load triggers refresh(true), which only issues a request if the level has
        // changed since that load.
        refresh(true);
    }

    @Override
    public void refresh(boolean reload)
    {
        // The group limit depends on the reload flag. Actions stay disabled until the answer is
        // loaded through load or reload.
        if (lastLevel != getCurrentLevel())
        {
            AllocationsView view = getHeapWalker();
            view.setActionsEnabled(false);
            HeapWalkerView heapWalker = view.getHost().getWalkerView();
            heapWalker.requestObjectGroups(heapWalker.getCurrentSet(), view.getFilter().getFilterMode(),
                    getGroupLimit(reload), buildSelectionData(), getSelectedKeys());
        }
    }

    @Override
    public boolean isCumulated()
    {
        return cumulated;
    }

    public void setCumulated(boolean cumulated)
    {
        this.cumulated = cumulated;
        // Setting lastLevel to -1 makes the next refresh see a level mismatch unless the current
        // set index is itself -1.
        lastLevel = -1;
        clearTreeRoot();
    }

    @Override
    protected ViewCategory getFilter()
    {
        return filter;
    }

    @Override
    public void reset()
    {
        // invalidate(true) marks a reload as pending and clears lastLevel, so refresh(false) sends
        // a request and the resulting load is not skipped.
        invalidate(true);
        refresh(false);
    }

    @Override
    public void reloadData()
    {
        // The base reload runs first so that the result view and updateSelection work on the
        // rebuilt tree.
        super.reloadData();
        getHeapWalker().updateResultView();
        updateSelection();
    }

    @Override
    public TreeSelector createTreeSelector(JTree tree)
    {
        return new AllocationTreeHandler(AllocationTreeView.this, tree);
    }

    @Override
    public JPanel wrapPanel(JPanel panel)
    {
        return wrapWithHeader(panel);
    }

    @Override
    protected void initialize()
    {
        // The filter must exist before super.initialize(), because getFilter returns this field.
        filter = ScreenUtils.create(new ViewCategory());
        super.initialize();
    }

    public void setViewType(DisplayMode displayMode)
    {
        // Requires initialize to have run; before that the filter is null and this call throws
        // NullPointerException.
        filter.setMode(displayMode);
        reloadData();
    }
}
