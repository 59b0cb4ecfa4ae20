/*
 * Base controller for charts that support interval selection; it creates the clear-selection
 * action and installs a SelectionActionHandler for the context menu. The selection mode defaults
 * to NONE, so range selection is active only when a subclass overrides getSelectionMode. The chart
 * view reads the mode and the clear action from here.
 */
package com.zendeno.frontend.chart.selection;

import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.widgets.ViewColumn;
import com.zendeno.frontend.histogram.action.ClearSelectionAction;
import com.zendeno.view.ChartSettings;

/**
 * 支持区间选择的图表控制器抽象基类。
 */
public abstract class IntervalSelectionController<F extends ProfilerWindow, T extends AbstractRangeSelectionView> extends ChartHost<F, T> {

    private ClearSelectionAction clearAction;

    public enum SelectionMode {

        NONE, SINGLE_INTERVAL, MULTIPLE_INTERVALS
    }

    public IntervalSelectionController(SectionPanel<F> section) {
        super(section);
    }

    public IntervalSelectionController(SectionPanel<F> section, ViewColumn<F> column) {
        super(section, column);
    }

    @Override
    protected void createViews() {
        super.createViews();

        // The action exists only after createViews has run, so getClearAction returns null until
        // then.
        clearAction = new ClearSelectionAction(this);
    }

    /**
     * Intervals are cleared first, which disables the clear action, and the chart pane is
     * refreshed afterwards to show the change.
     */
    public void clearSelection() {
        getChart().clearIntervals();
        getChart().getChartPane().refresh();
    }

    public ClearSelectionAction getClearAction() {
        return clearAction;
    }

    @Override
    protected ActionHandler createActionHandler() {
        return new SelectionActionHandler(this);
    }

    public SelectionMode getSelectionMode() {
        return SelectionMode.NONE;
    }

    /**
     * Assumes the data model is a ChartSettings; otherwise the cast throws.
     */
    public ChartSettings getChartSettings() {
        return (ChartSettings) getDataModel();
    }

}
