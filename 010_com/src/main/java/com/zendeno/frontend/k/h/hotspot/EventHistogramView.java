/*
 * Shows a histogram for one event column of an EventsView. Rows come from the base class plus the
 * histograms the owner appends for a HistogramSource built from that column. Whether the view is
 * enabled is stored in the shared event-histogram settings under the probe id, so the flag applies
 * per probe. The created view is a HistogramContainer, which showSelectedHistogram drives. While
 * the owner holds no events, the nested provider shows the no-events text in place of content.
 */
package com.zendeno.frontend.k.h.hotspot;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.config.views.EventHistogramSettings;
import com.zendeno.config.views.ViewSettings;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.ui.framework.ContentContext;
import com.zendeno.frontend.ui.framework.EmptyStateProvider;
import com.zendeno.frontend.views.ViewStates;
import com.zendeno.frontend.views.base.panels.HistogramItem;
import com.zendeno.frontend.views.base.panels.HistogramViewBase;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.views.probes.hotspot.columns.EventColumn;
import com.zendeno.frontend.views.probes.hotspot.histogram.HistogramSource;

import java.util.List;

import javax.swing.Icon;

public class EventHistogramView extends HistogramViewBase {

    private EventsView owner;
    /**
     * The event column this view plots; it supplies the title suffix, the header text and the key
     * of every HistogramSource built here.
     */
    private EventColumn histogramData;

    public EventHistogramView(EventsView owner, EventColumn histogramData) {
        super(owner.getProbeModel());
        this.owner = owner;
        this.histogramData = histogramData;
        setEmptyStateProvider(new NoEventsProvider());
        // The title joins the localized view name and the column title with one space.
        setTitle(ProbeMessages.getString("event.histogram.view") + " " + histogramData.getTitle());
    }

    public EventsView getOwner() {
        return owner;
    }

    public EventColumn getHistogramData() {
        return histogramData;
    }

    protected EventHistogramSettings getDataProvider() {
        return getViewsConfig().getEventHistogramSettings();
    }

    @Override
    protected String getSettingsKey() {
        return getViewsConfig().getEventHistogramSettings().getKey();
    }

    @Override
    protected boolean matchesFilter(String searchPattern) {
        // A search for the common settings key also matches this view, on top of whatever the base
        // class matches.
        return super.matchesFilter(searchPattern) ||
            searchPattern.equals(getViewsConfig().getCommonSettings().getKey());
    }

    public String getProbeId() {
        return owner.getContext().getDescriptor().getId();
    }

    /**
     * Asks the owner for this column's histogram item; when there is none, nothing happens,
     * otherwise the item is shown and the view activated.
     */
    public void showSelectedHistogram() {
        HistogramItem newHistogram = getOwner().getHistogramItem(getHistogramData());
        if (newHistogram != null) {
            ((HistogramContainer) getCreatedView()).showItem(newHistogram);
            activate();
        }
    }

    @Override
    public void refreshView() {
        super.refreshView();
        updateView();
    }

    @Override
    protected void populateRows(List rows) {
        super.populateRows(rows);
        // The owner appends its histograms for a source freshly built from this column, after the
        // base rows.
        getOwner().appendHistograms(rows, createDataSource());
    }

    @Override
    protected String getHeaderText() {
        return getHistogramData().getHistogramHeader();
    }

    @Override
    protected HistogramContainer createHistogramView() {
        return new HistogramContainer(this);
    }

    @Override
    protected boolean isAvailable() {
        EventHistogramSettings dataProvider = getDataProvider();
        // Missing settings count as unavailable rather than failing.
        return dataProvider != null ? dataProvider.isEnabled(getProbeId()) : false;
    }

    @Override
    protected void setEnabledState(boolean enabled) {
        // The flag is written under the same probe id that isAvailable reads.
        getDataProvider().setEnabled(enabled, getProbeId());
    }

    public HistogramSource createDataSource() {
        // The null second argument means no existing histogram; HistogramContainer builds its
        // sources with an existing histogram and an update callback instead.
        return new HistogramSource(getHistogramData(), null);
    }

    @Override
    protected ViewSettings getConfigProvider() {
        return getDataProvider();
    }

    /**
     * There is content whenever the owner holds at least one event; no icon or help action is
     * offered.
     */
    private class NoEventsProvider extends EmptyStateProvider<Frontend> {

        @Override
        public boolean hasContent(ContentContext<Frontend> context) {
            return !owner.getEvents().isEmpty();
        }

        @Override
        public String getEmptyText(Frontend probesFrontend,
            ViewStates.PanelState panelState)
        {
            return ProbeMessages.getString("no.events.recorded.label");
        }

        @Override
        public Icon getIcon(Frontend probesFrontend) {
            return null;
        }

        @Override
        public ToolbarAction getHelp(Frontend probesFrontend) {
            return null;
        }

        @Override
        public EmptyStateProvider<Frontend> asProvider() {
            return this;
        }
    }
}
