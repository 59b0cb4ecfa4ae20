/*
 * Hot spot tree inside the tracking selection dialog, without its north and south panels, CPU
 * marker, hide button and sort menu, and with a value type selector on top. Each tree update
 * clears the selection, and each refresh tells the dialog whether a node is selected, which
 * decides whether the panel is enabled. Any node change closes the dialog. The chosen value type
 * feeds getTrackingInfo.
 */
package com.zendeno.frontend.probetracker;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.hover.HoverTree;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.core.model.CallNode2;
import com.zendeno.frontend.tree.SortMenuBuilder;
import com.zendeno.frontend.probe.ProbeDetailView;
import com.zendeno.frontend.hotspots.ProbeHotSpotsView;
import com.zendeno.frontend.calltree2.CallTreeController;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class TrackingTreePanel extends ProbeHotSpotsView implements TrackingSource
{
    private TrackingSelectionDialog listener;
    private ProbeValuePanel valueSelector;

    public TrackingTreePanel(TrackingSelectionDialog listener, ProbeDetailView owner)
    {
        super(owner, false);

        this.listener = listener;
        // init() is called only after listener is assigned.
        init();
    }

    protected void onInit()
    {
        super.onInit();

        // Value types come from the hot spot summary, which exists only after super.onInit().
        valueSelector = new ProbeValuePanel(getHotSpotSummary().getItems());
    }

    protected void layoutPanel()
    {
        super.layoutPanel();

        getContentPanel().add(valueSelector, BorderLayout.NORTH);
        SwingUtils.makeTransparentRecursive(this);
    }

    protected boolean showNorthPanel() {return false;}

    protected boolean showSouthPanel() {return false;}

    protected boolean shouldAddCpuMarker() {return false;}

    protected boolean hasHideButton() {return false;}

    protected SortMenuBuilder createMenuBuilder() {return null;}

    @Override
    public boolean isTreeEnabled() {return false;}

    public void onTreeRefreshed(boolean smooth, JTree oldTree)
    {
        super.onTreeRefreshed(smooth, oldTree);
        onSelectionChanged();
    }

    public TrackingInfo getTrackingInfo()
    {
        return getTrackingInfo(valueSelector.getSelectedValueType());
    }

    @Override
    public synchronized void updateTreeWithOptions(CallNode2 cpuRoot, boolean hierarchical, List summary)
    {
        // Hides root handles and clears the selection before the inherited rebuild.
        HoverTree tree = getContainer().getCurrentView().getTree();
        tree.setShowsRootHandles(false);
        tree.clearSelection();
        super.updateTreeWithOptions(cpuRoot, hierarchical, summary);
    }

    public void onSelectionChanged()
    {
        if (listener != null)
        {
            CallTreeController treeView = getContainer().getCurrentView();
            // Enabled only when a current view exists and its tree has at least one selected node.
            listener.setPanelEnabled(this, treeView != null && treeView.getTree().getSelectionCount() > 0);
        }
    }

    public void onNodeChanged(DefaultMutableTreeNode node)
    {
        // Any node change closes the dialog.
        listener.onWindowClose();
    }
}
