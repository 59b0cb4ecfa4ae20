/*
 * Allocation tree view of the heap walker for the current allocation selection. It shows a plain
 * or cumulated allocation call tree, or a tree map when that view mode is chosen. The cumulated
 * flag feeds the tree model, the reference-group request and the title, and changing it forces a
 * reload. Data is fetched through the heap walker only when the view's last revision differs from
 * the current one. Selection in the tree is not supported.
 */
package com.zendeno.frontend.heap.allocation;

import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.recording.CallFilterRequest;
import com.zendeno.core.messages.BaseRequest;
import com.zendeno.core.messages.ReferenceGroupsMessage;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.DetailProvider;
import com.zendeno.frontend.treeview.TreeViewMode;
import com.zendeno.frontend.treeview.TreeViewModeCombo;
import com.zendeno.frontend.views.HeapWalkerView;
import com.zendeno.frontend.allocation2.QuickInfoProvider;
import com.zendeno.frontend.allocation2.SelectionPath;
import com.zendeno.frontend.views.heapwalker.HeapWalker;
import com.zendeno.frontend.heapwalker.SelectionStep;
import com.zendeno.frontend.views.details.AllocationCallTreeView;
import com.zendeno.frontend.views.details.CumulatedTreePanel;
import com.zendeno.frontend.views.heapwalker.heap.AllocationSelection;
import com.zendeno.frontend.calltree2.AbstractCallTreeEntry;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.ThreadTreeView;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public class AllocationTreeView
    extends AllocationTreeViewBase
{
    /**
     * Mode combo created in initRenderSettings; setViewMode writes to it, so it must exist first.
     */
    private TreeViewModeCombo renderSettings;

    private static final String treeKey = "allocationTree";
    private boolean cumulated;

    /**
     * Creates a new AllocationTreeView instance.
     */
    public AllocationTreeView(AllocationSelection allocationSelection,
                              HeapWalkerView heapWalkerView, boolean cumulated)
    {
        super(allocationSelection, heapWalkerView, "Heap walker - Allocations");

        this.cumulated = cumulated;
    }


    /**
     * @return Key
     */
    @Override
    public String getKey()
    {
        return treeKey;
    }


    @Override
    public String toString()
    {
        // Yields "Cumulated allocation tree " when cumulated is set and "Allocation tree "
        // otherwise, both with a trailing space.
        return cumulated ? (cumulated ? "Cumulated allocation tree " : "Allocation tree ") : "Allocation tree ";
    }


    @Override
    public TreeCellRenderer createCellRenderer()
    {
        return new AllocationCellRenderer(this);
    }


    @Override
    protected boolean supportsSelection()
    {
        return false;
    }


    @Override
    protected int rowValue(CallTreeNode node, int limit, int defaultValue)
    {
        // The request takes the default value before the limit, the reverse of this method's
        // parameter order; the controller then counts matches for the node.
        CallFilterRequest callFilterRequest = new CallFilterRequest(getNodeId(node),
                                                                    defaultValue, limit);

        return ((SessionFrame)getFrame()).getController().countMatches(callFilterRequest);
    }


    @Override
    public SelectionStep createModel()
    {
        AllocationSelection model = getAllocationSelection();

        // Tree map mode ignores the cumulated flag; every other mode builds a call tree that
        // honors it.
        if (getViewMode() == TreeViewMode.TREE_MAP)
        {
            return new CumulatedTreePanel(model.getSnapshot(), model.getSelectionPaths(),
                                          getDisplayOptions());
        }

        return new AllocationCallTreeView(model.getSnapshot(),
                                          model.getSelectionPaths(), cumulated,
                                          getDisplayOptions());
    }


    @Override
    public BaseRequest createTable()
    {
        List baseRequests = new ArrayList();
        AllocationSelection model = getAllocationSelection();

        for (SelectionPath selectionPath : model.getSelectionPaths())
        {
            SelectionPath selectionPath1;

            // An aggregated path is sent as its parent's node and is never cumulated; any other
            // path uses its own node and is cumulated only when the view is. For example, with
            // cumulated on, an aggregated path yields (parent id, false) and a plain one yields
            // (own id, true).
            if (selectionPath.isAggregated())
            {
                selectionPath1 = (SelectionPath)selectionPath.getParent();
            }
            else
            {
                selectionPath1 = selectionPath;
            }
            baseRequests.add(new ReferenceGroupsMessage.ReferenceGroup(
                             getNodeId(selectionPath1),
                             cumulated && !selectionPath.isAggregated()));
        }

        // All groups go out in one message, tied to the snapshot's revision and the active filter.
        return new ReferenceGroupsMessage(getContext(), baseRequests,
                                          model.getSnapshot().getRevision(), getFilterState().getFilter());
    }


    @Override
    protected void reloadView()
    {
        refresh(true);
    }


    @Override
    public void refresh(boolean updateRenderer)
    {
        // Nothing is requested while lastRevision equals the current revision; updateRenderer only
        // changes the request limit passed on.
        if (lastRevision != getCurrentRevision())
        {
            AllocationSelection model = getAllocationSelection();
            // Clears the selection's updating flag, then asks the heap walker for the current
            // object set's range with the snapshot revision, limit, state, selected paths and
            // filter.
            model.setUpdating(false);

            HeapWalker heapWalker = model.getOwner().getHeapWalker();
            heapWalker.requestObjectsRange(heapWalker.getCurrentObjectSet(), model.getSnapshot().getRevision(),
                                           getRequestLimit(updateRenderer), getRequestState(), getSelectedPaths(),
                                           getFilterState().getFilter());
        }
    }


    @Override
    public boolean isCumulated()
    {
        return cumulated;
    }


    /**
     * @param cumulated
     */
    public void setCumulated(boolean cumulated)
    {
        this.cumulated = cumulated;

        // Setting -1 makes the revision check in refresh fail unless the current revision is
        // itself -1, so the data is fetched again with the new flag.
        lastRevision = -1;
        refreshData();
    }

    @Override
    protected TreeViewModeCombo getRenderSettings()
    {
        return renderSettings;
    }


    @Override
    public void viewActivated()
    {
        setActive(true);
        refresh(false);
    }


    @Override
    public void resetView()
    {
        super.resetView();
        getAllocationSelection().reset();

        updateTreeView();
    }

    @Override
    public ThreadTreeView createTreeHandler(JTree tree)
    {
        return new AllocationTreeHandler(this, tree);
    }

    @Override
    public JPanel wrapPanel(JPanel root)
    {
        return decoratePanel(root);
    }



    @Override
    protected void initRenderSettings()
    {
        // Assigned before delegating, so getRenderSettings() is non-null during the inherited
        // setup.
        renderSettings = SwingLafUtils.applyComboBoxStyle(new TreeViewModeCombo());
        super.initRenderSettings();
    }

    public void setViewMode(TreeViewMode mode)
    {
        renderSettings.setMode(mode);
        // resetView also resets the allocation selection and rebuilds the tree for the new mode.
        resetView();
    }


    @Override
    public DetailProvider getNodeView(DefaultMutableTreeNode treeNode)
    {
        return getDetailProvider(treeNode);
    }

    @Override
    protected AbstractCallTreeEntry createQuickInfo(CallTreeNode node)
    {
        return new QuickInfoProvider(node,
                                     CommandType.HEAP_DUMP_DATA_QUICK_INFO_ALLOCATION_NODE,
                                     getViewSettings().getLimit());
    }

}
