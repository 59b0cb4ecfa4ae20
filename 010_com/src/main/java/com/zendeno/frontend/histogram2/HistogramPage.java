/*
 * Histogram page for one column, driven by an injected HistogramCollector. After init creates an
 * AsyncLoader, refresh switches the store to HISTOGRAMS mode, runs the collector and passes the
 * result to the HistogramView. Whether filtering is on is stored in the preferences, keyed by the
 * store's filter list and the column's field identifier. createFilter supplies detached
 * HistogramFilters that the view uses to find or remove the live filter.
 */
package com.zendeno.frontend.histogram2;

import com.zendeno.config.GlobalSettings;
import com.zendeno.config.views.PageSettings;
import com.zendeno.config.views.Preferences;
import com.zendeno.core.query.jfr.FilterSpec;
import com.zendeno.frontend.model.events.ColumnConfig;
import com.zendeno.frontend.model.events.ViewType;
import com.zendeno.frontend.histogram.ChartModel;
import com.zendeno.frontend.views.common.charts.ListPage;
import com.zendeno.frontend.views.jfr.AsyncLoader;
import com.zendeno.frontend.views.jfr.aggregation.Pageable;
import com.zendeno.frontend.views.jfr.aggregation.QueryOwner;

import java.util.List;

public class HistogramPage extends ListPage implements Pageable {
    private QueryOwner owner;
    private ColumnConfig config;
    private final HistogramCollector collector;

    private AsyncLoader refresher;

    public HistogramPage(QueryOwner owner, ColumnConfig config, HistogramCollector collector) {
        super(owner.getContext());
        this.owner = owner;
        this.config = config;
        this.collector = collector;
        // The title starts as the column's name; getDefaultTitle supplies the global histogram
        // title separately.
        setTitle(config.getColumn().getName());
    }

    public ColumnConfig getConfig() {
        return config;
    }

    public QueryOwner getOwner() {
        return owner;
    }

    @Override
    protected void onReset() {
        super.onReset();
    }

    @Override
    protected void init() {
        super.init();
        // createAndWait blocks until the loader exists; refresh needs it, so init must run before
        // the first refresh.
        refresher = AsyncLoader.createAndWait(this);
    }

    @Override
    protected boolean isFilterEnabled() {
        // Reads the enabled flag for this page's field under the current filter list, so the same
        // field can be toggled independently under different filter sets.
        return getPreferences().getFilters().isEnabled(getSamples(), getFieldId());
    }

    @Override
    protected void applyFilter(boolean filter) {
        getPreferences().getFilters().setEnabled(getSamples(), getFieldId(), filter);
    }

    @Override
    protected boolean shouldRefreshOnFilter() {
        // Returning false means toggling the filter does not trigger a refresh through the base
        // page.
        return false;
    }

    private List<FilterSpec> getSamples() {
        return owner.getStore().getFilters();
    }

    private String getFieldId() {
        return config.getField().getIdentifier();
    }

    protected HistogramView createView() {
        return new HistogramView(this);
    }

    protected Preferences getPreferences() {
        return getFrontend().getPreferences();
    }

    @Override
    protected String getHeaderTitle() {
        return config.getMetricSpec().getLabel();
    }

    @Override
    public void refresh() {
        owner.getStore().setMode(ViewType.Mode.HISTOGRAMS);
        // The mode is set before loading so the collector runs with the store in histogram mode;
        // the collector instance is reused on every refresh.
        refresher.load(collector, result -> ((HistogramView) getView()).showResult(result));
    }

    @Override
    protected String getDefaultTitle() {
        return GlobalSettings.getInstance().getPreferences().getHistogramSettings().getTitle();
    }

    public HistogramFilter createFilter() {
        // The filter has no row source or callback; it serves as a template for lookups and
        // removals in HistogramView.
        return new HistogramFilter(config, null);
    }

    @Override
    public void deactivate() {
        ((HistogramView) getView()).setActive(false);
    }

    @Override
    protected void onDispose() {
        super.onDispose();
        // The cache is cleared after the base disposal has run.
        clearCache();
    }

    @Override
    protected PageSettings getPageSettings() {
        return getPreferences();
    }

    @Override
    protected ChartModel getChartModel() {
        // A new HistogramView is built on every call rather than reused.
        return createView();
    }

}
