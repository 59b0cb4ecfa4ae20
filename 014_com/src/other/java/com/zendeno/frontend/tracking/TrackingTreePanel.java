/*
 * Probe hotspot tree for picking what to track, with a ValueTypeSelector above it that chooses the
 * value type. The thread, state and aggregation selectors, operation recording, the context menu
 * and navigation are all turned off. Tree selection changes reach the TrackingListener as a
 * has-selection flag. A double-clicked node asks the listener to open the selection.
 */
package com.zendeno.frontend.tracking;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.tree.ExtendedTree;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.calltree.ContextMenu;
import com.zendeno.frontend.calltree2.StatsAction;
import com.zendeno.frontend.j.icons.ProbeContainer;
import com.zendeno.frontend.probehotspot.ProbeHotSpotsView;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class TrackingTreePanel extends ProbeHotSpotsView implements TrackingSelection {

    private TrackingListener listener;
    private ValueTypeSelector valueTypePanel;

    public TrackingTreePanel(TrackingListener listener, ProbeContainer probeContainer) {
        super(probeContainer);
        this.listener = listener;
        initView();
    }

    @Override
    protected boolean showsThreadSelector() {
        return false;
    }

    @Override
    protected boolean showsStateSelector() {
        return false;
    }

    @Override
    protected boolean isOperationRecording() {
        return false;
    }

    @Override
    protected boolean showsAggregationLevel() {
        return false;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // The selector lists the same charts that the hotspot view holds.
        valueTypePanel = new ValueTypeSelector(getHotSpotCharts().getCharts());
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // Placed at the top of the view panel, after which the whole panel is made transparent.
        getViewPanel().add(valueTypePanel, BorderLayout.NORTH);
        SwingLafUtils.makeTransparentRecursive(this);
        setOpaque(false);
        finishLayout();
    }

    @Override
    protected ContextMenu createContextMenu() {
        return null;
    }

    @Override
    public boolean supportsNavigation() {
        return false;
    }

    @Override
    public void treeSelectionChanged(boolean value, JTree tree) {
        super.treeSelectionChanged(value, tree);
        // Forwards each tree selection change to the listener after the inherited handling.
        notifySelectionChanged();
    }

    @Override
    public TrackingInfo selectedTrackingInfo() {
        return createTrackingInfo(valueTypePanel.selectedValueType());
    }

    @Override
    protected void displayTree(StatsAction action, CallTreeNode node, boolean flag, List<ObjectLocation> filterItems) {
        ExtendedTree tree = getTreePanel().getStatsAction().getTree();
        // Root handles are hidden and any old selection is cleared before the inherited code
        // displays the new tree.
        tree.setShowsRootHandles(false);
        tree.clearSelection();
        super.displayTree(action, node, flag, filterItems);
    }

    @Override
    public void notifySelectionChanged() {
        if (listener != null) {
            StatsAction action = getTreePanel().getStatsAction();
            // A missing stats action counts as no selection.
            listener.selectionChanged(this, action != null && action.getTree().getSelectionCount() > 0);
        }
    }

    @Override
    public void nodeDoubleClicked(DefaultMutableTreeNode node) {
        // Any double-clicked node asks the listener to open the current selection.
        listener.openSelected();
    }

}
