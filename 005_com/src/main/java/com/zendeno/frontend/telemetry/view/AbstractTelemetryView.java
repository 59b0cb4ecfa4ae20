/*
 * Base for list views that show one timeline row per telemetry chart, with the charts supplied by
 * subclasses through getEntries. refresh rebuilds the list model from those entries and reuses the
 * TimelineRow already cached in itemMap for each chart. It records the largest last index across
 * the chart models and then sizes the time ruler's interval from it. The time ruler comes from
 * createHeader and is cast back to TimelineView for selection restore, hit testing and empty-state
 * toggling, so an override of createHeader must still return that type. Refreshing can be
 * suspended by a flag, and registerView drops every cached row.
 */
package com.zendeno.frontend.telemetry.view;

import com.jidesoft.swing.DefaultOverlayable;
import com.zendeno.core.profile.NamedItem;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.chart.view.ChartViews;
import com.zendeno.frontend.d.display.FilterPanel;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.RowType;
import com.zendeno.frontend.chart.AbstractTimeRuler;
import com.zendeno.frontend.chart.ChartDataSource;
import com.zendeno.frontend.chart2.DataFeedChart;
import com.zendeno.frontend.d.b.b.list.ListModel2;
import com.zendeno.frontend.chart.view.panel.list.ListRendererPopup;
import com.zendeno.frontend.d.b.b.list.SelectableListView;
import com.zendeno.frontend.live.telemetry.TelemetryItemModel;
import com.zendeno.frontend.settings3.CallGraphTypePanel;
import com.zendeno.view.settings.TimelineViewSettings;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JLabel;

public abstract class AbstractTelemetryView extends SelectableListView {
    private static final Icon NOT_AVAILABLE_ICON = DialogUtil.getIcon("not_available_16.png");
    /**
     * Rows cached by chart; each refresh replaces the whole map, so rows for charts no longer
     * listed are dropped.
     */
    private Map<DataFeedChart<FrontendContext, ?>, TimelineRow> itemMap = new HashMap<>();
    /**
     * Largest last index over all charts in the latest refresh, or -1 when that refresh had no
     * entries.
     */
    private int maxIndex;
    /**
     * While true, refresh returns at once and leaves the model and layout untouched.
     */
    private boolean refreshSuspended;
    private GotoFullTelemetryAction gotoAction;

    public AbstractTelemetryView(FilterSectionPanel filterSectionPanel) {
        super(filterSectionPanel);
    }

    /**
     * Charts to show, in display order; this is called on every refresh that is not suspended.
     */
    protected abstract Collection<? extends DataFeedChart<FrontendContext, ?>> getEntries();

    @Override
    protected FilterPanel<? extends RowType> createFilterModel() {
        return new TimelineViewFilterModel(this);
    }

    @Override
    protected ChartDataSource createItemModel() {
        return new TelemetryItemModel(this);
    }

    protected String getItemName(TimelineRow row) {
        return row.getChart().getName();
    }

    @Override
    public TimelineViewSettings getViewSettings() {
        return getProfileSettings().getTimelineViewSettings();
    }

    protected TimelineView createHeader() {
        return new TimelineView(this);
    }

    @Override
    public ChartViews.ViewDataSource<CallGraphTypePanel> createDataSource() {
        return () -> new CallGraphTypePanel((FrontendContext) getContext());
    }

    protected TimelineMenuItem createRowHandler() {
        return new TimelineMenuItem(this);
    }

    @Override
    protected void createActions() {
        super.createActions();
        gotoAction = new GotoFullTelemetryAction(this);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        updateContent();
    }

    @Override
    public void registerView() {
        super.registerView();
        // Clearing the cache makes the next refresh build a fresh TimelineRow for every chart.
        itemMap.clear();
    }

    public GotoFullTelemetryAction getGotoAction() {
        return gotoAction;
    }

    public void setRefreshSuspended(boolean refreshSuspended) {
        this.refreshSuspended = refreshSuspended;
    }

    /**
     * When restoreSelection is true, the TimelineView restores its selection after the rebuilt
     * list has been laid out.
     */
    public void refresh(boolean restoreSelection) {
        if (refreshSuspended) {
            return;
        }
        Collection<? extends DataFeedChart<FrontendContext, ?>> entries = getEntries();

        ListModel2 model = getAllItems();
        // The model is emptied before rows are added again, so row order follows the order of
        // getEntries.
        model.clear();

        // rows are reused for charts that were already shown
        Map<DataFeedChart<FrontendContext, ?>, TimelineRow> newMap = new HashMap<>();
        // Starting at -1 keeps maxIndex at -1 for an empty entry list; charts with last indices 40
        // and 95 give 95.
        int largestIndex = -1;
        for (DataFeedChart<FrontendContext, ?> chart : entries) {
            TimelineRow row = getOrCreateItem(chart);
            model.addElement(row);
            newMap.put(chart, row);

            largestIndex = Math.max(largestIndex, chart.getModel().getLastIndex());
        }

        maxIndex = largestIndex;
        // Installing the new map is what evicts rows for charts that are absent from this refresh.
        itemMap = newMap;
        updateLayout();
        revalidateList();

        if (restoreSelection) {
            ((TimelineView) getTimeRuler()).restoreSelection();
        }
    }

    private TimelineRow getOrCreateItem(DataFeedChart<FrontendContext, ?> chart) {
        // When the cache has no row for a chart, a new row bound to the current time ruler is
        // built.
        return Objects.requireNonNullElseGet(itemMap.get(chart), () -> new TimelineRow(chart, (TimelineView) getTimeRuler()));
    }

    /**
     * Filtering is redone first and listeners are notified last. The interval length is maxIndex
     * minus the ruler's interval start, so maxIndex 95 with a start of 20 gives 75.
     */
    private void updateLayout() {
        rebuildFilteredList();
        ((AbstractTimeRuler) getTimeRuler()).setIntervalLength(maxIndex - ((TimelineView) getTimeRuler()).getIntervalStart());
        getListModel().fireContentsChanged();
    }

    /**
     * With no entries, the timeline's main and header panels are hidden and the overlay shows the
     * not-available icon and message; otherwise the overlay is hidden.
     */
    @Override
    protected void applyEmptyState(DefaultOverlayable overlay, JLabel l, boolean hasEntries) {
        ((TimelineView) getTimeRuler()).getMainPanel().setVisible(hasEntries);
        ((TimelineView) getTimeRuler()).getHeaderPanel().setVisible(hasEntries);
        if (hasEntries) {
            overlay.setOverlayVisible(false);
        } else {
            l.setIcon(NOT_AVAILABLE_ICON);
            l.setText(FrontendMessages.getMessage("no.matching.telemetries.label"));
            overlay.setOverlayVisible(true);
        }
    }

    @Override
    protected boolean isItemHit(NamedItem item, int x, int y) {
        return isOverItem((TimelineRow) item, x, y);
    }

    /**
     * Hit testing goes to the ruler's renderer, which checks the row's content box.
     */
    protected boolean isOverItem(TimelineRow row, int x, int y) {
        return ((TimelineView) getTimeRuler()).getRenderer().isHit(row, x, y);
    }

    /**
     * Opens the lead selected row; does nothing when no row is selected.
     */
    public void openSelected() {
        TimelineRow item = (TimelineRow) getSelection().getLeadItem();
        if (item != null) {
            openItem(item);
        }
    }

    @Override
    protected String getItemName(NamedItem item) {
        return getItemName((TimelineRow) item);
    }

    /**
     * Returns null when there is no lead selected row.
     */
    protected DataFeedChart<FrontendContext, ?> getSelectedTelemetry() {
        TimelineRow item = (TimelineRow) getSelection().getLeadItem();
        return item != null ? item.getChart() : null;
    }

    @Override
    protected ListRendererPopup createPopupHandler() {
        // The popup handler and the time ruler both come from the overridable factories
        // createRowHandler and createHeader.
        return createRowHandler();
    }

    @Override
    protected AbstractTimeRuler createTimeRuler() {
        return createHeader();
    }
}
