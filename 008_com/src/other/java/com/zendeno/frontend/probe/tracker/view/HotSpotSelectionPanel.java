/*
 * Read-only, single-selection hot-spot tree used as a tab in the tracker selection dialog. It
 * reuses the probe hot-spot view with editing, dragging, summaries and filtering switched off, and
 * it supplies no data model builder. A value-type header sits above the tree, and getTrackingInfo
 * combines the tree selection with the chosen value type. Each tree update clears the selection.
 * Each tree state change reports to the dialog whether anything is selected, which drives the
 * dialog's OK button.
 */
package com.zendeno.frontend.probe.tracker.view;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.core.model.CallTreeData;
import com.zendeno.core.model.MethodLocation;
import com.zendeno.frontend.calltree.TreeHolder;
import com.zendeno.frontend.E.A.treeview.AbstractPopupMenuBuilder;
import com.zendeno.frontend.probehotspots.ProbeHotSpotsView;
import com.zendeno.frontend.probes.ProbeCard;
import com.welneria.framework.gui.SwingLafUtils;
import com.sylanex.widgets.tree.TreeComponent;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class HotSpotSelectionPanel extends ProbeHotSpotsView implements TrackingInfoSource {

    private TrackerSelectionDialog dialog;
    /**
     * Value-type chooser shown above the tree. It is built in createHeader from the recording
     * action's model and placed in initLayout, so createHeader has to run before initLayout or a
     * null header is added.
     */
    private TrackedValueSelectionPanel header;

    public HotSpotSelectionPanel(TrackerSelectionDialog dialog, ProbeCard probeCard) {
        super(probeCard);
        this.dialog = dialog;
        initComponents();
    }

    @Override
    protected void createHeader() {
        super.createHeader();
        header = new TrackedValueSelectionPanel(getRecordingAction().getModel());
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        getContentPanel().add(header, BorderLayout.NORTH);
        SwingLafUtils.configure(this);
    }

    @Override
    protected boolean isEditable() {
        return false;
    }

    @Override
    protected boolean isDraggable() {
        return false;
    }

    @Override
    protected boolean isSummaryEnabled() {
        return false;
    }

    @Override
    protected boolean isFilterSupported() {
        return false;
    }

    @Override
    protected AbstractPopupMenuBuilder createDataModel() {
        return null;
    }

    @Override
    public boolean isMultiSelect() {
        return false;
    }

    @Override
    public void onTreeStateChanged(boolean isRefresh, JTree tree) {
        super.onTreeStateChanged(isRefresh, tree);
        // Reporting after every tree change keeps the dialog's OK button in step with the current
        // selection.
        notifySelectionChanged();
    }

    @Override
    public TrackingInfo getTrackingInfo() {
        return getTrackingInfo(header.getSelectedValueType());
    }

    @Override
    protected void updateTreeAsync(TreeHolder holder, CallTreeData treeData, boolean isAutoExpand, List<MethodLocation> selectionState) {
        // Clearing the selection before the new data loads means no stale node stays selected
        // after a reload. Root handles are hidden for this tree.
        TreeComponent tree = getTreePanel().getHolder().getComponent();
        tree.setShowsRootHandles(false);
        tree.clearSelection();
        super.updateTreeAsync(holder, treeData, isAutoExpand, selectionState);
    }

    @Override
    public void notifySelectionChanged() {
        // The dialog is null-checked here. A missing tree holder or a selection count of zero
        // reports false, which disables OK while this tab is shown.
        if (dialog != null) {
            TreeHolder holder = getTreePanel().getHolder();
            dialog.updateOkEnabled(this, holder != null && holder.getComponent().getSelectionCount() > 0);
        }
    }

    @Override
    public void onNodeSelected(DefaultMutableTreeNode node) {
        // Choosing a node resets the dialog's state.
        dialog.resetState();
    }
}
