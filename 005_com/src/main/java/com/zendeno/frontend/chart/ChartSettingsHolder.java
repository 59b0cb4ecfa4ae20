/*
 * Base for popup chart panels whose view supports interval selection. During action setup it
 * creates a clear-selection action, its popup menu is a ChartToolbarBase, and clearSelection
 * empties the view's intervals and refreshes the chart container. Subclasses report their
 * selection mode, and the default NONE keeps the selection items out of the popup menu.
 */
package com.zendeno.frontend.chart;

import com.zendeno.view.settings.TimelineGridSettings;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.timeline.selection.actions.ClearSelectionAction;

public abstract class ChartSettingsHolder<F extends ActiveViewHolder, T extends IntervalSelectionChart> extends
        PopupChartPanel<F, T> {
    /**
     * Selection modes a subclass can report; ClearSelectionAction checks for MULTIPLE_INTERVALS to
     * choose plural wording.
     */
    public enum IntervalMode {
        NONE,
        SINGLE_INTERVAL,
        MULTIPLE_INTERVALS
    }

    private ClearSelectionAction clearSelectionAction;

    public ChartSettingsHolder(FilterSectionPanel<F> frame) {
        super(frame);
    }

    public ChartSettingsHolder(FilterSectionPanel<F> frame, DetailColumn<F> detailColumn) {
        super(frame, detailColumn);
    }

    @Override
    protected void initActions() {
        super.initActions();
        // The action's constructor reads getSelectionMode(), so the mode must already be fixed
        // when initActions runs.
        clearSelectionAction = new ClearSelectionAction(this);
    }

    /**
     * Clears the view's intervals and then refreshes the chart container so the change is shown.
     */
    public void clearSelection() {
        ((IntervalSelectionChart) getView()).clearIntervals(false);
        ((IntervalSelectionChart) getView()).getChartContainer().refreshContent();
    }

    public ClearSelectionAction getClearSelectionAction() {
        return clearSelectionAction;
    }

    @Override
    protected BookmarkPopupMenu createPopupMenu() {
        return new ChartToolbarBase(this);
    }

    /**
     * The default NONE disables selection; subclasses that support it override this, which also
     * adds the selection menu items.
     */
    public IntervalMode getSelectionMode() {
        return IntervalMode.NONE;
    }

    public TimelineGridSettings getSelectionModel() {
        return (TimelineGridSettings) createDataModel();
    }
}
