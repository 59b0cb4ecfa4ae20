/*
 * Base controller for charts with interval selection. It owns the clear-selection action that the
 * chart container enables and disables, and supplies the popup menu with selection items. The
 * selection mode reported here is NONE, so selection stays off unless a subclass overrides
 * getSelectionMode.
 */
package com.zendeno.frontend.histogram;

import com.zendeno.core.model.TimelineModel;
import com.zendeno.frontend.view.ProfileContext;
import com.zendeno.frontend.export.ChartContainer;
import com.zendeno.frontend.export.ChartHost;
import com.zendeno.frontend.graph.actions.ClearSelectionAction;

public abstract class Display<F extends ProfileContext, T extends CellContainer> extends Panel<F, T>
{
    private ClearSelectionAction selectionHelper;

    public enum SelectionMode
    {
        NONE,
        SINGLE_INTERVAL,
        MULTIPLE_INTERVALS
    }

    public Display(ChartHost<F> chartHost)
    {
        super(chartHost);
    }

    public Display(ChartHost<F> chartHost, ChartContainer<F> chartContainer)
    {
        super(chartHost, chartContainer);
    }

    @Override
    protected void createActions()
    {
        super.createActions();

        // Created only in createActions, so getSelectionHelper returns null before that runs.
        selectionHelper = new ClearSelectionAction(this);
    }

    public void resetSelection()
    {
        // clearIntervals does not repaint, so the chart is repainted explicitly.
        getContainer().clearIntervals(false);
        getContainer().getViewport().repaintChart();
    }

    public ClearSelectionAction getSelectionHelper()
    {
        return selectionHelper;
    }

    @Override
    protected ContextMenuBase createPopupMenu()
    {
        return new SelectionPopupMenu(this);
    }

    public SelectionMode getSelectionMode()
    {
        return SelectionMode.NONE;
    }

    public TimelineModel getChart()
    {
        // The data model must be a TimelineModel, or this cast fails.
        return (TimelineModel) getDataModel();
    }
}
