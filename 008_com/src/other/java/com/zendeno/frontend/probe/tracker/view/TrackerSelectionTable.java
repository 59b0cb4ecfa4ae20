/*
 * Event table used inside the tracker selection dialog to pick one event and a value type for a
 * new tracking. It is single-selection and read-only, hides its own selector, shows only open
 * events, and places the value-type panel above the table. Selection changes tell the owning
 * dialog whether OK may be enabled, and a double click asks the dialog to reset its state.
 */
package com.zendeno.frontend.probe.tracker.view;

import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.core.comm.responses.ProbeEventsResponse;
import com.zendeno.frontend.probe.tracker.ProbeView;
import com.zendeno.frontend.probe.tracker.events.EventSelector;
import com.zendeno.frontend.probe.tracker.events.EventsView;
import com.zendeno.frontend.probe.tracker.filter.EventFilter;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;

public class TrackerSelectionTable extends EventsView implements TrackingInfoSource {
    private TrackedValueSelectionPanel valueSelector;
    private TrackerSelectionDialog owner;

    public TrackerSelectionTable(TrackerSelectionDialog owner, ProbeView frontend) {
        super(frontend);
        this.owner = owner;
        initialize();
    }

    @Override
    protected void handleProbeData(ProbeEventsResponse telemetry) {
        // Responses whose object id differs from the current event count are dropped; the
        // comparison is made while holding the model lock.
        synchronized (getModel().getLock()) {
            if (telemetry.getObjectId() != getEventCount())
                return;
        }
        super.handleProbeData(telemetry);
    }

    @Override
    protected boolean allowsEditing() {
        return false;
    }

    @Override
    protected boolean isSelectorVisible() {
        return false;
    }

    @Override
    protected boolean isSingleSelection() {
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        valueSelector = new TrackedValueSelectionPanel(getAddToTrackerMenu()
                .getTrackedValues());
        ((EventSelector) getSelector()).setFilter(EventFilter.OPEN);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        getContentPane().add(valueSelector, BorderLayout.NORTH);
        SwingLafUtils.configure(this);
    }

    @Override
    public TrackingInfo getTrackingInfo() {
        return createTrackingInfo(valueSelector.getSelectedValueType());
    }

    @Override
    public void notifySelectionChanged() {
        // OK is enabled only when at least one row is selected; with no owner, nothing is
        // reported.
        if (owner != null)
            owner.updateOkEnabled(this, getTable().getSelectedRowCount() > 0);
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        super.valueChanged(e);
        notifySelectionChanged();
    }

    @Override
    public void requestData() {
        // Any previous selection is cleared before the objects are reloaded and fresh data is
        // requested.
        getTable().clearSelection();
        reloadObjects();
        super.requestData();
    }

    @Override
    public boolean handleMouseClicked(JTable table, MouseEvent e) {
        // A double click is consumed here and does not reach the default handling.
        if (e.getClickCount() == 2) {
            owner.resetState();
            return true;
        } else
            return super.handleMouseClicked(table, e);
    }
}
