/*
 * Shows control objects in a headerless table with a value type chooser above it, and passes the
 * chosen type to getTrackingInfo. Selection changes tell the owning tabs whether to enable this
 * tab's action, and a double click asks them to open the selected tracking. Setup updates are
 * dropped unless refreshFromSource has set the pending flag; the first update after that is
 * applied and clears the flag.
 */
package com.zendeno.frontend.probetracker;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.core.snapshot.ProbeSetupData;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.controlobjects.ControlObjectFilter;
import com.zendeno.frontend.controlobjects.ControlObjectsView;
import com.zendeno.frontend.controlobjects.EventTreeModel;
import com.zendeno.frontend.probe.timeline.ProbeFilterState;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Objects;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;

public class TrackingTablePanel extends ControlObjectsView implements TrackingSource {

    private TrackedValueTypePanel valuePanel;
    private ProbeTrackerTabs listener;

    private boolean refreshPending;

    public TrackingTablePanel(ProbeTrackerTabs listener, GcTabContainer gcTabContainer) {
        super(gcTabContainer);
        this.listener = listener;
        initComponents();
    }

    @Override
    protected void applyUpdate(ProbeSetupData probeSetupData) {
        // an update is only applied once after a refresh was requested
        synchronized (((EventTreeModel)getTreeModel()).getLock()) {
            if (!refreshPending) {
                return;
            }
            refreshPending = false;
        }
        super.applyUpdate(probeSetupData);
    }

    @Override
    public boolean hasTotalLineTable() {
        return false;
    }

    @Override
    protected boolean isHeaderVisible() {
        return false;
    }

    @Override
    protected boolean isQuickSearchEnabled() {
        return true;
    }

    @Override
    protected void buildComponents() {
        super.buildComponents();
        valuePanel = new TrackedValueTypePanel(getTrackerActions().getActions());
        // The control object filter starts in open mode; requireNonNull fails at once if the
        // filter has no state.
        Objects.requireNonNull(((ControlObjectFilter) getFilter()).getFilterState()).setFilterMode(ProbeFilterState.OPEN);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        JPanel contentPanel = getContentPanel();
        // The value type chooser sits above the table, and the panels are made transparent so the
        // surrounding container's background shows through.
        contentPanel.add(valuePanel,BorderLayout.NORTH);
        SwingUtils.makeTransparentRecursive(this);
        setOpaque(false);
        contentPanel.setOpaque(false);
        applyBorder();
    }

    @Override
    public TrackingInfo getTrackingInfo() {
        return getTrackingInfo(valuePanel.getSelectedValueType());
    }

    @Override
    public void onSelectionChanged() {
        if (listener!=null) {
            // The tab's action is enabled only while at least one row is selected.
            listener.setEnabledForTab(this, getProbeTable().getSelectedRowCount()>0);
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent evt) {
        super.valueChanged(evt);
        onSelectionChanged();
    }

    @Override
    public void refreshFromSource() {
        // The flag is set first, so the next update reaching applyUpdate is applied.
        refreshPending = true;
        getProbeTable().clearSelection();
        reloadObjects();
        // When rows are already present, the objects are merged and the view is refreshed in
        // place. An empty source falls back to the parent refresh, and a null source does nothing
        // further.
        List setups = getFilterModel().getRowsSource();
        if (setups!=null) {
            if (!setups.isEmpty()) {
                mergeObjects(setups);
                refreshView();
            } else {
                super.refreshFromSource();
            }
        }
    }

    @Override
    public boolean handleMouseClick(JTable table, MouseEvent evt) {
        // Double clicks are consumed here; all other clicks go to the parent handler.
        if (evt.getClickCount()==2) {
            listener.openSelectedTracking();
            return true;
        }
        return super.handleMouseClick(table, evt);
    }

}
