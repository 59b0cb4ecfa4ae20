/*
 * A summary telemetry view whose source views are the owning ProbeTelemetriesView's telemetry
 * views. Selecting one of its rows clears the local selection and asks the owner to move the
 * drop-down to the group of that row's view.
 */
package com.zendeno.frontend.telemetry2;

import com.zendeno.core.data.Row2;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.chart.selection.BaseTrackerView;
import com.zendeno.frontend.chart.selection.DetailPanel;
import com.zendeno.frontend.telemetry.AbstractTelemetryView;
import com.zendeno.frontend.telemetry.TelemetryRow;
import com.zendeno.frontend.stacktrace.TimelineBookmarks;

import java.util.Collection;

public class OverviewTelemetryView extends AbstractTelemetryView
{
    private ProbeTelemetriesView owner;

    public OverviewTelemetryView(ProbeTelemetriesView owner)
    {
        super(owner.getViewSettings());
        this.owner = owner;
        setTitle("Overview");
    }

    @Override
    protected Collection<? extends BaseTrackerView<SessionFrame, ?>> getSourceViews()
    {
        return owner.getTelemetryViews();
    }

    @Override
    protected DetailPanel createDetailPanel()
    {
        return new TimelineBookmarks(this);
    }

    protected void handleSelection(TelemetryRow row)
    {
        // The selection is cleared before navigating. onViewSelected throws if the row's view was
        // not added through addTelemetry.
        clearSelection();
        owner.onViewSelected(row.getView());
    }

    @Override
    protected void rowSelected(Row2 row)
    {
        handleSelection((TelemetryRow)row);
    }
}
