/*
 * Histogram context for the leaks view. It reads its settings from the global leak histogram
 * settings and creates a ProbeContainer as its view. On refresh it feeds that container the
 * owner's filtered events. Rows are the base rows plus the owner's histograms appended with the
 * empty collector.
 */
package com.zendeno.frontend.k.h.hotspot;

import com.zendeno.config.GlobalSettings;
import com.zendeno.config.views.HistogramSettings;
import com.zendeno.config.views.ViewSettings;
import com.zendeno.frontend.views.base.panels.HistogramContextBase;

import java.util.List;

public class LeaksContext extends HistogramContextBase {

    /**
     * The EventsView whose events and histograms this context shows.
     */
    private final EventsView owner;

    public LeaksContext(EventsView owner) {
        super(owner.getProbeModel());
        this.owner = owner;
        setUp();
    }

    public EventsView getOwner() {
        return owner;
    }

    @Override
    protected HistogramSettings getSettings() {
        return GlobalSettings.getInstance().getViews().getLeakHistogramSettings();
    }

    @Override
    protected ProbeContainer createHistogramView() {
        return new ProbeContainer(this);
    }

    @Override
    public void onLoaded() {

    }

    @Override
    public void populateRows(List rows) {
        super.populateRows(rows);
        // EMPTY is passed as the collector, where EventHistogramView passes a column-specific
        // source.
        getOwner().appendHistograms(rows, EventHotspotCollector.EMPTY);
    }

    public void refresh() {
        ((ProbeContainer) getCreatedView()).setData(getOwner().getFilteredEvents());
    }

    @Override
    protected boolean matchesFilter(String searchPattern) {
        // A search for the common settings key also matches this context.
        return super.matchesFilter(searchPattern) ||
            searchPattern.equals(getViewsConfig().getCommonSettings().getKey());
    }

    @Override
    protected ViewSettings getConfigProvider() {
        // The same global leak settings serve as the config provider.
        return getSettings();
    }
}
