/*
 * Column filter panel over timed frames for the control objects view, offering every
 * ProbeStateFilter value and keying its title and saved history on the probe currently selected in
 * the owner's context.
 */
package com.zendeno.frontend.controlobjects;

import com.zendeno.core.model.TimedFrame;
import com.zendeno.frontend.probes.ProbeItem;
import com.zendeno.frontend.views.probes.timeline.ProbeStateFilter;
import com.zendeno.frontend.table.ColumnFilterPanel;
import com.sylanex.widgets.PreferredHistoryModel;

public class ControlObjectsTable extends ColumnFilterPanel<ProbeStateFilter, TimedFrame>
{
    public ControlObjectsTable(ControlObjectsView view)
    {
        super(view);
    }

    protected ProbeItem getProbe()
    {
        // Read anew on each call, so the title and history key follow the current selection.
        return getOwner().getContext().getSelectedProbe();
    }

    @Override
    protected void onReset()
    {
        getOwner().clearSelection();
    }

    private ControlObjectsView getOwner()
    {
        // The parent view must be the ControlObjectsView passed to the constructor, or the cast
        // fails.
        return (ControlObjectsView)getParentView();
    }

    @Override
    protected PreferredHistoryModel getHistoryModel()
    {
        // History is kept per probe: the fixed prefix followed by the probe's key.
        return PreferredHistoryModel.getOrCreate("probe_controlObjects_" + getProbe().getKey());
    }

    @Override
    public String getTitle()
    {
        return getProbe().getCategoryLabel();
    }

    @Override
    protected ProbeStateFilter[] getFilterValues()
    {
        return ProbeStateFilter.values();
    }
}
