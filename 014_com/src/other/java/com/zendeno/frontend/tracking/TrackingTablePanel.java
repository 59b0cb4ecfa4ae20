/*
 * Control-object table for picking what to track, with a ValueTypeSelector above it that chooses
 * the value type. Row selection changes reach the TrackingListener as a has-selection flag, and a
 * double click asks the listener to open the selection. Probe change events with a stale event id
 * are dropped. When there are entries, a reload merges them into the existing rows.
 */
package com.zendeno.frontend.tracking;

import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.core.snapshot.ProbeChangeEvent;
import com.zendeno.frontend.j.icons.ProbeContainer;
import com.zendeno.frontend.controlobjects.ui.ControlObjectsModel;
import com.zendeno.frontend.views2.probes.controlobjects.ControlObjectsTable;
import com.zendeno.frontend.controlobjects.ui.ControlObjectsView;
import com.zendeno.frontend.probes.timeline.ProbeFilterMode;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;

public class TrackingTablePanel extends ControlObjectsView implements TrackingSelection {

    private ValueTypeSelector valueTypePanel;
    private TrackingListener listener;

    public TrackingTablePanel(TrackingListener listener, ProbeContainer probeContainer) {
        super(probeContainer);
        this.listener = listener;
        initView();
    }

    @Override
    protected boolean showsStatusBar() {
        return false;
    }

    @Override
    protected boolean isSelectionSupported() {
        return true;
    }

    @Override
    protected void handleProbeChange(ProbeChangeEvent event) {
        ControlObjectsTable table = (ControlObjectsTable)getDataTable();
        // the event id is compared while holding the table's lock
        synchronized (table.getLock()) {
            if (event.getEventId() != getCurrentEventId()) {
                // Any event whose id differs from the current one is ignored; the inherited
                // handling then runs outside the lock.
                return;
            }
        }
        super.handleProbeChange(event);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // The selector lists the same charts that the control objects view holds.
        valueTypePanel = new ValueTypeSelector(getControlObjectCharts().getCharts());
        ((ControlObjectsModel)getModel()).setStateFilter(ProbeFilterMode.OPEN);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        getViewPanel().add(valueTypePanel, BorderLayout.NORTH);
        SwingLafUtils.makeTransparentRecursive(this);
        setOpaque(false);
        finishLayout();
    }

    @Override
    protected boolean showsFilterSelector() {
        return false;
    }

    @Override
    public TrackingInfo selectedTrackingInfo() {
        return createTrackingInfo(valueTypePanel.selectedValueType());
    }

    @Override
    public void notifySelectionChanged() {
        if (listener != null) {
            // The flag is true when at least one row is selected; with no listener, nothing
            // happens.
            listener.selectionChanged(this, getTable().getSelectedRowCount() > 0);
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        super.valueChanged(e);
        notifySelectionChanged();
    }

    @Override
    public void reloadData() {
        // Cleared first, so a previous selection does not survive the rebuild.
        getTable().clearSelection();
        startUpdate();
        List entries = getProbeData().getEntries();
        // With no entries list nothing is reloaded. An empty list falls back to the inherited full
        // reload, and a non-empty one is merged into the current rows.
        if (entries != null) {
            if (entries.isEmpty()) {
                super.reloadData();
            }
            else {
                mergeRows(entries);
                finishUpdate();
            }
        }
    }

    @Override
    public boolean tableClicked(JTable table, MouseEvent event) {
        if (event.getClickCount() == 2) {
            // A double click is consumed, returning true after the listener opens the selection;
            // other clicks go to the inherited handling.
            listener.openSelected();
            return true;
        }
        else {
            return super.tableClicked(table, event);
        }
    }
}
