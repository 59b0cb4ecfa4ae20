/*
 * Abstract base for heap-walker allocation views that live inside an AllocationsView owner, which
 * supplies the filter, the selected nodes and the path to the controller and session. Tree
 * selections are turned into an AllocationNode array and pushed back into the owner, where
 * subclasses read it when building table models and server requests. Menus and exports combine the
 * base behaviour with the owner's summary rows and selection section. The showingAll flag gates
 * updateTree so that only the first non-null node gets through until a null update or
 * setShowingAll(true) reopens it. Subclasses supply the table model, the request and the loading
 * step.
 */
package com.zendeno.frontend.heapwalker.allocations;

import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.comm.message.AllocationFilter;
import com.zendeno.core.comm.message.Request;
import com.zendeno.frontend.detail.MenuEntry;
import com.zendeno.frontend.detail.tree.NodeStats;
import com.zendeno.frontend.heapwalker.ComponentBase;
import com.zendeno.frontend.heapwalker.ObjectSetModel;
import com.zendeno.frontend.heapwalker.classes.AllocationsView;
import com.zendeno.frontend.memory.allocation.AllocationNode;
import com.zendeno.frontend.memory.allocation.TreeViewBase;
import com.zendeno.frontend.settings.CumulativeSettings;
import com.zendeno.frontend.settings.CumulativeSettingsBase;
import com.zendeno.frontend.settings.PercentageSettings;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.MainViewPanel;
import com.zendeno.frontend.view.HeapWalkerView;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreePath;

public abstract class AllocationView extends TreeViewBase
{
    private AllocationsView owner;
    private boolean showingAll = true;

    public AllocationView(AllocationsView owner, HeapWalkerView container, String title)
    {
        super(container, AllocationsView.createTreeView(container));
        this.owner = owner;
        setTitleText(title);
    }

    public void setShowingAll(boolean showingAll)
    {
        this.showingAll = showingAll;
    }

    public AllocationFilter getRootObject()
    {
        return owner.getFilter();
    }

    public synchronized void updateTree(CallTreeNode node)
    {
        // Trace: showingAll starts true, so updateTree(a) passes and sets it false. A later
        // updateTree(b) returns here without touching the tree. updateTree(null) always passes and
        // sets showingAll back to true.
        if (node != null && !showingAll) return;
        showingAll = node == null;
        super.updateTree(node);
    }

    public void valueChanged(TreeSelectionEvent event)
    {
        AllocationNode[] nodes = null;

        TreePath[] selectedPaths = getTreePanel().getTreeTable().getTree().getSelectionPaths();
        List<AllocationNode> allNodes = new ArrayList<AllocationNode>();
        // Keeps only AllocationNode items that are selectable and whose stats key appears in the
        // main panel's entry map. Other selected rows are dropped silently.
        if (selectedPaths != null && selectedPaths.length > 0)
        {
            MainViewPanel mainPanel = owner.getContainer().getController().getMainPanel();
            for (TreePath path : selectedPaths)
            {
                NodeStats item = (NodeStats) path.getLastPathComponent();
                if (item instanceof AllocationNode)
                {
                    AllocationNode node = (AllocationNode) item;
                    if (node.isSelectable() &&
                            mainPanel.getEntryMap().get(node.getStats().getKey()) != null) allNodes.add(node);
                }
            }
        }

        // When nothing qualifies, nodes stays null, so the owner receives null rather than an
        // empty array.
        if (allNodes.size() > 0) nodes = allNodes.toArray(new AllocationNode[allNodes.size()]);
        owner.setSelectedNodes(nodes);
    }

    public CumulativeSettings getSelectedItems()
    {
        SessionConfig2 sessionConfig = owner.getContainer().getController().getMainFrame().getSession();
        // With no session this returns null. getSelectionAdapter and getSelectionProvider both
        // return this same object, typed as CumulativeSettingsBase and PercentageSettings.
        return sessionConfig != null ? sessionConfig.getCumulativeSettings() : null;
    }

    public abstract ComponentBase createTableModel();

    public abstract Request createTreeRequest();

    public abstract void loadTree(boolean ignoreSelection);

    protected AllocationsView getOwner()
    {
        return owner;
    }

    protected void refresh()
    {
        owner.refresh();
    }

    protected String getDescription()
    {
        return owner.getContainer().getController().getSnapshotInfo().getDescription();
    }

    protected void onReset()
    {
    }

    protected int getSnapshotId()
    {
        return owner.getContainer().getController().getCurrentSet().getId();
    }

    protected ObjectSetModel getSnapshotData()
    {
        return owner.getContainer().getController().getSetState();
    }

    protected boolean isDefaultVisible()
    {
        return true;
    }

    protected void addMenuItems(List<MenuEntry> items)
    {
        // The owner's summary rows are added before the base entries, so they appear first.
        owner.addSummaryRows(items);
        super.addMenuItems(items);
    }

    protected synchronized boolean exportToFile(PrintWriter writer, File file)
    {
        // The base export is written first and the owner's selection section follows it. The
        // method returns true whatever the base call returned.
        super.exportToFile(writer, file);
        owner.writeSelectionSection(writer, file);
        return true;
    }

    public CumulativeSettingsBase getSelectionAdapter()
    {
        return getSelectedItems();
    }

    public PercentageSettings getSelectionProvider()
    {
        return getSelectedItems();
    }
}
