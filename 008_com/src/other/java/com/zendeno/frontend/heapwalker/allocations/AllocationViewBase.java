/*
 * Abstract base for the allocation views that sit on an AllocationsView heap walker. It shares
 * three pieces of state with its subclasses: needsReload, lastLevel and a one-shot keepSelection
 * flag. load decides from that state whether to rebuild the tree. reload records the level of the
 * loaded data, enables the walker's actions only when data is present, and pushes the tree
 * selection back to the walker. Subclasses supply the tree model, the agent query and refresh,
 * which compare lastLevel with getCurrentLevel. The aggregation filter lives in the heap walker;
 * export adds the walker's summary entries and selection steps.
 */
package com.zendeno.frontend.heapwalker.allocations;

import com.zendeno.model.FilterSettings;
import com.zendeno.config.profile.ProfileSettings;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.requests.queries.RetainedQuery;
import com.zendeno.core.model.CallTreeData;
import com.zendeno.core.model.MethodLocation;
import com.zendeno.frontend.SessionViewPanel;
import com.zendeno.frontend.ui.common.ChartModel;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.E.A.treeview.AbstractPopupMenuBuilder;
import com.zendeno.frontend.views.MainWindow;
import com.zendeno.frontend.views.base.calltree.ProfileViewBase;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.heap.walker.ObjectSetModel;
import com.zendeno.frontend.heap.walker.SelectionStep;
import com.zendeno.frontend.heap.views.AllocationsView;
import com.zendeno.frontend.calltree.ProfileTreeNode;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreePath;

public abstract class AllocationViewBase extends ProfileViewBase
{
    /**
     * When false, load ignores non-null data and only re-enables actions; a load with null data
     * leaves it true.
     */
    private boolean needsReload = true;
    /**
     * Index of the object set whose data was last loaded, or -1 when none was loaded. Subclasses
     * compare it with getCurrentLevel to decide whether refresh should request data.
     */
    protected int lastLevel = -1;
    /**
     * Passed to reload by the next load that gets past the early return, and then cleared.
     */
    private boolean keepSelection;
    private AllocationsView heapWalker;

    public AllocationViewBase(AllocationsView heapWalker, MainWindow mainWindow, String title)
    {
        super(mainWindow, AllocationsView.createSettings(mainWindow));
        this.heapWalker = heapWalker;
        setTitle(title);
    }

    /**
     * Clearing lastLevel makes the next refresh request data, and reload=true makes the next load
     * with data rebuild the tree instead of returning early.
     */
    public void invalidate(boolean reload)
    {
        needsReload = reload;
        lastLevel = -1;
    }

    public void setKeepSelection(boolean keepSelection)
    {
        this.keepSelection = keepSelection;
    }

    @Override
    public AggregationLevel getQuery()
    {
        return heapWalker.getFilter();
    }

    @Override
    public void setQuery(AggregationLevel filter)
    {
        heapWalker.setFilter(filter);
    }

    @Override
    public synchronized void load(CallTreeData callTreeData)
    {
        // There are three cases. Data with no pending reload only re-enables actions. Null data
        // reloads with null and keeps needsReload true. Data with a pending reload rebuilds and
        // clears the flag. For example, after invalidate(true), load(d) rebuilds once, and a
        // second load(d) only enables actions.
        if (callTreeData != null && !needsReload)
        {
            heapWalker.setActionsEnabled(true);
            return;
        }

        needsReload = callTreeData == null;
        reload(callTreeData, keepSelection, null);
        keepSelection = false;
    }

    protected int getCurrentLevel()
    {
        // Returns the same index as getAggregationLevel, the position of the walker's current
        // object set.
        return heapWalker.getHost().getWalkerView().getCurrentSet().getIndex();
    }

    @Override
    public synchronized void reload(CallTreeData data, boolean reloadClients, List<MethodLocation> selectedValues)
    {
        // Actions are enabled only when data is present. lastLevel records the current level for
        // data and -1 for null, then the base rebuilds the tree and the selection is pushed to the
        // heap walker.
        heapWalker.setActionsEnabled(data != null);
        if (data != null)
            lastLevel = getCurrentLevel();
        else
            lastLevel = -1;
        super.reload(data, reloadClients, selectedValues);
        updateSelection();
    }

    @Override
    public void valueChanged(TreeSelectionEvent e)
    {
        updateSelection();
    }

    protected void updateSelection()
    {
        // Collects the selected nodes that are CallTreeNodes, are selectable, and whose data key
        // has an entry in the progress view's object map. A path ending in a non-ProfileTreeNode
        // throws ClassCastException.
        com.zendeno.frontend.views.base.calltree.CallTreeNode[] selection = null;
        TreePath[] paths = getTreePanel().getTreeView().getTree().getSelectionPaths();
        List<com.zendeno.frontend.views.base.calltree.CallTreeNode> selectedNodeList = new ArrayList<com.zendeno.frontend.views.base.calltree.CallTreeNode>();
        if (paths != null && paths.length > 0)
        {
            SessionViewPanel progressView = heapWalker.getHost().getWalkerView().getProgressView();
            for (TreePath path : paths)
            {
                ProfileTreeNode node = (ProfileTreeNode) path.getLastPathComponent();
                if (node instanceof com.zendeno.frontend.views.base.calltree.CallTreeNode)
                {
                    com.zendeno.frontend.views.base.calltree.CallTreeNode callTreeNode = (com.zendeno.frontend.views.base.calltree.CallTreeNode) node;
                    if (callTreeNode.isSelectable() &&
                            progressView.getObjectMap().get(node.getData().getKey()) != null)
                        selectedNodeList.add((com.zendeno.frontend.views.base.calltree.CallTreeNode) node);
                }
            }
        }

        // When no node qualifies, null is passed to showMethods instead of an empty array.
        if (selectedNodeList.size() > 0)
            selection = selectedNodeList.toArray(new com.zendeno.frontend.views.base.calltree.CallTreeNode[selectedNodeList.size()]);
        heapWalker.showMethods(selection);
    }

    @Override
    public ProfileSettings getProfileSettings()
    {
        // Returns null when the session has no filter settings.
        FilterSettings filterSettings = heapWalker.getHost().getWalkerView().getSession().getFilterSettings();
        if (filterSettings != null)
            return filterSettings.getProfileSettings();
        return null;
    }

    @Override
    protected boolean supportsFilter()
    {
        return false;
    }

    @Override
    protected AbstractPopupMenuBuilder createTableModel()
    {
        return new AllocationTreeOptions(this);
    }

    abstract public SelectionStep createTreeModel();

    abstract public RetainedQuery createRequest();

    abstract public void refresh(boolean reload);

    public AllocationsView getHeapWalker()
    {
        return heapWalker;
    }

    protected HeapWalkerView getSnapshot()
    {
        return getHeapWalker().getHost().getWalkerView();
    }

    @Override
    protected void onClose()
    {
        // Closing this view also closes the heap walker it belongs to.
        heapWalker.close();
    }

    @Override
    protected String getDescription()
    {
        return heapWalker.getHost().getWalkerView().getDescriptor().getText();
    }

    @Override
    protected void onUnload()
    {
    }

    protected int getAggregationLevel()
    {
        return heapWalker.getHost().getWalkerView().getCurrentSet().getIndex();
    }

    protected ObjectSetModel getStatistics()
    {
        return heapWalker.getHost().getWalkerView().getCurrentModel();
    }

    @Override
    protected boolean isExportable()
    {
        return true;
    }

    @Override
    protected void addExtraInfo(List<SelectableItem> info)
    {
        // Export info is ordered as the walker's summary entries, then the aggregation level
        // label, then the inherited entries.
        heapWalker.addSummaryEntries(info);
        info.add(new SelectableItem("Aggregation level", getQuery().getLabel()));
        super.addExtraInfo(info);
    }

    @Override
    protected synchronized boolean exportTo(PrintWriter writer, File file)
    {
        // Selection steps are written only after the base export succeeds; a false from the base
        // is passed straight through.
        if (!super.exportTo(writer, file))
            return false;
        heapWalker.writeSelectionSteps(writer, file);
        return true;
    }

    @Override
    protected ChartModel getChartModel()
    {
        // These views have no chart, so this returns null.
        return null;
    }
}
