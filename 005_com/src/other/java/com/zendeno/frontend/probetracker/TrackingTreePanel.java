/*
 * Shows a hotspot tree with a value type chooser above it and passes the chosen type to
 * getTrackingInfo. The filter bar, bottom bar, recording, selection action, context menu and
 * detail panel are all switched off. A selection change or a new tree tells the owning tabs
 * whether to enable this tab's action, and activating a node asks them to open the selected
 * tracking.
 */
package com.zendeno.frontend.probetracker;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.expansion.ExpansionTree;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.calltree.legend.NodeContextMenu;
import com.zendeno.frontend.calltree2.ThreadTreeView;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.hotspots.ProbeHotSpotView;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class TrackingTreePanel extends ProbeHotSpotView implements TrackingSource {

    private ProbeTrackerTabs listener;
    private TrackedValueTypePanel valuePanel;

    public TrackingTreePanel(ProbeTrackerTabs listener, GcTabContainer gcTabContainer) {
        super(gcTabContainer);
        this.listener = listener;
        initComponents();
    }

    @Override
    protected void buildComponents() {
        super.buildComponents();
        // The chooser is filled from the hotspot tracker's actions.
        valuePanel = new TrackedValueTypePanel(getHotSpotTracker().getActions());
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        JPanel contentPanel = getContentPanel();
        contentPanel.add(valuePanel,BorderLayout.NORTH);
        SwingUtils.makeTransparentRecursive(this);
        setOpaque(false);
        contentPanel.setOpaque(false);
        applyBorder();
    }

    @Override
    protected boolean showFilterBar() {
        return false;
    }

    @Override
    protected boolean showBottomBar() {
        return false;
    }

    @Override
    protected boolean isRecordingEnabled() {
        return false;
    }

    @Override
    protected boolean isSelectionActionEnabled() {
        return false;
    }

    @Override
    protected NodeContextMenu getContextMenu() {
        // Returning null leaves the tree without a node context menu.
        return null;
    }

    @Override
    public boolean hasDetailPanel() {
        return false;
    }

    @Override
    public void onTreeChanged(boolean refresh, JTree newTree) {
        super.onTreeChanged(refresh,newTree);
        // A replaced tree has a new selection state, so the tab's action is rechecked after the
        // parent installs it.
        onSelectionChanged();
    }

    @Override
    public TrackingInfo getTrackingInfo() {
        return getTrackingInfo(valuePanel.getSelectedValueType());
    }

    @Override
    protected void populateTree(ThreadTreeView realView, CallTreeNode2 callTree, boolean countFreeze, List<ObjectLocation> ignoredLocations) {
        ExpansionTree expansionTree = getTreeContext().getTreeView().getTree();
        // Root handles are hidden and the old selection is cleared before the parent fills the
        // tree, so no node from the previous tree stays selected.
        expansionTree.setShowsRootHandles(false);
        expansionTree.clearSelection();
        super.populateTree(realView, callTree, countFreeze, ignoredLocations);
    }

    @Override
    public void onSelectionChanged() {
        if (listener!=null) {
            ThreadTreeView treeView = getTreeContext().getTreeView();
            // A missing tree view counts as no selection, so the action stays disabled until a
            // node is selected.
            listener.setEnabledForTab(this, treeView!=null&&treeView.getTree().getSelectionCount()>0);
        }
    }

    @Override
    public void onNodeActivated(DefaultMutableTreeNode node) {
        // Opening is left to the owning tabs, the same path that a double click takes in the table
        // panel.
        listener.openSelectedTracking();
    }
}
