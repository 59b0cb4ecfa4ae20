/*
 * Table of control objects inside the tracking selection dialog, with a value type selector above
 * it that fixes what is tracked. Each change in row selection tells the dialog whether the panel
 * has a selection, and a double click closes the dialog instead of opening a popup. Probe
 * responses whose event ID differs from getProbeIndex are dropped before the inherited handling.
 * Recording and filtering are off, sorting is on, and the row filter starts in OPEN mode.
 */
package com.zendeno.frontend.probetracker;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.core.comm.response.TrackedProbeResponse;
import com.zendeno.frontend.probe.ProbeDetailView;
import com.zendeno.frontend.controlobjects.ControlObjectsView;
import com.zendeno.frontend.controlobjects.ProbeHierarchicalModel;
import com.zendeno.frontend.controlobjects.ProbeTableSettings;
import com.zendeno.frontend.probes.timeline.ProbeFilterMode;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;

public class TrackingTablePanel extends ControlObjectsView implements TrackingSource
{
    private ProbeValuePanel valueSelector;
    private TrackingSelectionDialog listener;

    public TrackingTablePanel(TrackingSelectionDialog listener, ProbeDetailView owner)
    {
        super(owner);

        this.listener = listener;
    }

    @Override
    protected void onProbeData(TrackedProbeResponse response)
    {
        // reject responses whose event ID does not match the current request
        synchronized (((ProbeHierarchicalModel) getDataModel()).getLock())
        {
            // Only this comparison holds the data model's lock; the inherited handling runs after
            // the lock is released.
            if (response.getEventId() != getProbeIndex()) return;
        }
        super.onProbeData(response);
    }

    protected boolean supportsRecording()
    {
        return false;
    }

    protected boolean supportsFiltering()
    {
        return false;
    }

    protected boolean supportsSorting()
    {
        return true;
    }

    protected void onInit()
    {
        super.onInit();

        // The value choices come from the event charts' items, so those items must exist once
        // super.onInit() returns.
        valueSelector = new ProbeValuePanel(getEventCharts().getItems());
        ((ProbeTableSettings) getRowFilter()).setSelectedType(ProbeFilterMode.OPEN);
    }

    protected void layoutPanel()
    {
        super.layoutPanel();

        // The selector must already exist here, so onInit() has to run before
        // layoutPanel().
        getContentPanel().add(valueSelector, BorderLayout.NORTH);
        SwingUtils.makeTransparentRecursive(this);
    }

    public TrackingInfo getTrackingInfo()
    {
        // Uses the value type chosen in the selector above the table.
        return getTrackingInfo(valueSelector.getSelectedValueType());
    }

    public void onSelectionChanged()
    {
        // With a null listener, selection changes are ignored.
        if (listener != null) listener.setPanelEnabled(this, getTable().getSelectedRowCount() > 0);
    }

    public void valueChanged(ListSelectionEvent e)
    {
        super.valueChanged(e);
        onSelectionChanged();
    }

    public void repaintView()
    {
        // Clears the selection and rebuilds the rows, then merges in any control objects from the
        // detail view; when there are none, no refresh is scheduled.
        getTable().clearSelection();
        reloadRows();

        List trackedList = getDetailView().getControlObjects();
        if (trackedList != null)
        {
            mergeRows(trackedList);
            scheduleRefresh();
        }
    }

    @Override
    public boolean shouldSkipPopup(JTable table, MouseEvent e)
    {
        if (e.getClickCount() == 2)
        {
            // Closes the dialog and returns true so no popup appears; listener must be non-null at
            // this point.
            listener.onWindowClose();
            return true;
        }
        else return super.shouldSkipPopup(table, e);
    }
}
