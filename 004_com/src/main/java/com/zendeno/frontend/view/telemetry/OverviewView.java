/*
 * Shows the owning ProbeTelemetriesView's telemetry views as rows of one telemetry panel. Picking
 * a row updates the selection and asks the owner to switch to that row's telemetry group. The
 * chart model is a ToolbarContext built on this panel.
 */
package com.zendeno.frontend.view.telemetry;

import com.zendeno.core.data.Selectable;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.chart.ChartModel;
import com.zendeno.frontend.display.base.chart.ContentElement;
import com.zendeno.frontend.d.b.i.timeline.TelemetryPanel;
import com.zendeno.frontend.d.b.i.timeline.TelemetryRow;
import com.zendeno.frontend.view.common.ToolbarContext;

import java.util.Collection;

public class OverviewView extends TelemetryPanel
{
    private ProbeTelemetriesView owner;

    public OverviewView(ProbeTelemetriesView owner)
    {
        super(owner.getParentView());
        this.owner = owner;
        setTitle(FrontendMessages.getMessage("overview.view.title"));
    }

    @Override
    protected Collection<? extends ContentElement<MainWindow,?>> getTelemetryList()
    {
        // Hands back the owner's own list, so the rows track views that the owner adds later.
        return owner.getTelemetryViews();
    }

    @Override
    protected ChartModel createModel()
    {
        return new ToolbarContext(this);
    }

    protected void selectItem(TelemetryRow row)
    {
        // The selection is updated before the owner switches views.
        updateSelection();
        owner.switchTo(row.getTelemetry());
    }

    @Override
    protected void onSelect(Selectable item)
    {
        // The cast expects every selected item to be a TelemetryRow.
        selectItem((TelemetryRow)item);
    }
}
