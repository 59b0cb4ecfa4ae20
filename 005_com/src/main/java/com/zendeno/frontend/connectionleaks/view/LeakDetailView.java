/*
 * Histogram detail view for one probe event kind of a ProbeEventsView. The chart is a
 * ConnectionsGrid, fed with the view's events filtered under this kind's default key. The enabled
 * state is read from and written to the event histogram settings, using the probe model's key.
 * Showing the view reloads it. Export parameters hold the recorder's parameters plus every filter
 * not equivalent to the default one, and a placeholder column supplies the no-events text.
 */
package com.zendeno.frontend.connectionleaks.view;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.BaseViewPanel;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.chart.AbstractTimeRuler;
import com.zendeno.frontend.filter.Filter;
import com.zendeno.frontend.probes.common.details.EventHistogramView;
import com.zendeno.frontend.sections.ViewLevel;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probefilter.ProbeFilter;
import com.zendeno.view.settings.EventHistogramSettings;
import com.zendeno.view.settings.TimelineViewSettings;

import java.util.List;

import javax.swing.Icon;

public class LeakDetailView extends EventHistogramView {
    private ProbeEventsView view;
    private ProbeEventKind eventKind;

    public LeakDetailView(ProbeEventsView view, ProbeEventKind eventKind) {
        super(view.getStackResolver());

        this.view = view;
        this.eventKind = eventKind;

        setChartTitle(eventKind.getEventsHistogramTitle());

        setPlaceholder(new NoEventsPlaceholder());
    }

    public ProbeEventsView getMonitor() {
        return view;
    }

    public ProbeEventKind getFilter() {
        return eventKind;
    }

    @Override
    protected String getTitle() {
        return eventKind.getLabel();
    }

    protected ConnectionsGrid createGrid() {
        return new ConnectionsGrid(this);
    }

    protected EventHistogramSettings getProbeModel() {
        return getViewSettings().getEventHistogramSettings();
    }

    @Override
    protected String getHeaderText() {
        return getViewSettings().getEventHistogramSettings().getId();
    }

    @Override
    protected boolean isMatching(String level) {
        // Also matches the timeline settings id, in addition to the levels the superclass accepts.
        return super.isMatching(level) || level.equals(getViewSettings().getTimelineSettings().getId());
    }

    @Override
    protected boolean isEnabledState() {
        EventHistogramSettings settings = getProbeModel();
        // Missing histogram settings count as disabled.
        return settings != null ? eventKind.getValueAggregator().get(settings, getKey()) : false;
    }

    @Override
    protected void applyEnabled(boolean enabled) {
        eventKind.getRateAggregator().set(getProbeModel(), enabled, getKey());
    }

    public String getKey() {
        return view.getProbeSession().getModel().getKey();
    }

    public void refresh() {
        ((ConnectionsGrid) getChart()).setData(view.getFilteredEvents(getDefaultKey()));
        updateDisplay();
    }

    @Override
    public void onShow() {
        super.onShow();
        // reload is called after the superclass has handled showing the view.
        reload();
    }

    @Override
    protected void addExportParameters(List exportParameters) {
        super.addExportParameters(exportParameters);

        view.getProbeSession().getRecorder().addExportParameters(exportParameters);

        ProbeFilter defaultFilter = getDefaultKey();
        for (Filter filter : view.getFilters()) {
            // Filters equivalent to this kind's default filter are left out of the export.
            if (!filter.isEquivalent(defaultFilter)) {
                exportParameters.add(filter.createHtmlExportParameter());
            }
        }
    }

    public ProbeFilter getDefaultKey() {
        // Creates a new filter object on each call, with this kind and a null second argument; it
        // serves as the lookup key for this kind's filter.
        return new ProbeFilter(eventKind, null);
    }

    @Override
    protected TimelineViewSettings getDataSource() {
        return getProbeModel();
    }

    @Override
    protected AbstractTimeRuler createGridModel() {
        return createGrid();
    }

    /**
     * Placeholder column that supplies the no-events text; it has no icon and no hint action.
     */
    private class NoEventsPlaceholder extends DetailColumn<FrontendContext> {

        @Override
        public boolean isApplicable(BaseViewPanel<FrontendContext> baseViewPanel) {
            // Applicability depends only on whether the owning view holds any events.
            return !LeakDetailView.this.view.getEvents().isEmpty();
        }

        @Override
        public String getEmptyText(FrontendContext mainView, ViewLevel viewLevel) {
            return ProbeMessages.getString("no.events.recorded.label");
        }

        @Override
        public Icon getIcon(FrontendContext mainView) {
            return null;
        }

        @Override
        public ToolbarAction getHint(FrontendContext mainView) {
            return null;
        }

        @Override
        public DetailColumn<FrontendContext> copy() {
            // Holds no state of its own, so the same instance serves as its copy.
            return this;
        }
    }
}
