/*
 * An abstract panel that shows one statistic's telemetry series and also supplies that data as
 * export rows. It listens to its current store and, on each change, clears the loaded flag and
 * queues refreshGraph on the Swing event thread through TelemetryViewUpdater. setStore moves the
 * listener registration from the old store to the new one and asks the new store for an update.
 * addHeaders and fillRow build matching columns: a time or number column, then one column per
 * series in iterator order, with values formatted by the GraphComponent canvas.
 */
package com.zendeno.frontend.d.b.charts;

import com.zendeno.session.view.GraphView;
import com.zendeno.core.model2.TelemetryEvent;
import com.zendeno.core.model2.TelemetryListener;
import com.zendeno.core.graph.SeriesData;
import com.zendeno.core.stats.AbstractStatistic;
import com.zendeno.core.stats.StatisticType;
import com.zendeno.core.d.telemetry.TelemetryType;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.export.CsvFormat;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.export.SectionContainer;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Displays telemetry info in a {@link GraphComponent}.
 * @see GraphComponent
 */
public abstract class AbstractView extends TablePanel implements TelemetryListener {

    private static final String VIEW_NAME = "zendeno.views.telemetry";

    /** used for updating the current view  */
    protected AbstractStatistic store;
    private StatisticType descriptor;
    private boolean loaded = false;
    
    public AbstractView(SectionContainer document, AbstractStatistic store, IconResources iconSet) {
        super(document, iconSet);
        // Assigned before setStore because setStore first calls removeListener on this.store,
        // which would be null otherwise.
        this.store = store;
        // The descriptor is taken from the initial store only; setStore does not change it, so
        // getTitle and getTelemetryType keep describing the first statistic.
        descriptor = store.getType();
        // setStore registers the view with the statistic and requests an update.
        setStore(store);
        store.addListener(this);
    }

    public AbstractStatistic getStore() {
        return store;
    }

    /**
     * Displays the statistic specified.
     * @param store the statistic to display
     */
    public void setStore(AbstractStatistic store) {
        // Precondition: this.store is non-null here, which the constructor guarantees.
        this.store.removeListener(this);
        this.store = store;

        store.addListener(this);
        store.update();
    }
    
    @Override
    public String getTitle() {
        return descriptor.getLabel();
    }

    protected String getDisplayName() {
        return getName() + " telemetry";
    }

    public void reloadStore() {

        // Locks the same store object that GraphComponent.drawGridLines holds while iterating
        // series, so a reset cannot happen in the middle of a paint.
        synchronized( getCurrentStore() ) {
            getCurrentStore().reset();
            loaded = true;
            getCanvas().resetZoom();
        }
    }
    
    @Override
    public GraphView getGraphOptions() {
        return (GraphView)getViewSettings();
    }

    @Override
    public String getPanelTitle() {
        return VIEW_NAME;
    }

    @Override
    public void onTelemetryChanged(TelemetryEvent response) {
        loaded = false;
        // invokeLater runs refreshGraph on the Swing event thread whichever thread delivers the
        // event; several quick events each queue their own refresh.
        SwingUtilities.invokeLater(new TelemetryViewUpdater(this));
    }

    /**
     * Updates the scroll position and the scale of the graph.
     */
    public void refreshGraph() {
        AbstractStatistic store = this.store;
        // Before onInit there is no canvas yet; it is laid out when it is created.
        if (getCanvas() == null) {
            return;
        }
        
        // The scroll position follows the view mode: the start in detail view, the end otherwise.
        getCanvas().refreshLayout();
        
        ((GraphComponent)getCanvas()).recalculateScale();
        // recalculateScale has already refreshed the chart if the tick spacing or pixels per unit
        // changed; refreshView follows in both cases.
        getCanvas().refreshView();
    }
    
    @Override
    protected void addHeaders(List row) {
        // The header must match fillRow's first column: "Number" when labels are overridden,
        // elapsed seconds otherwise.
        if (((GraphComponent)getCanvas()).isLabelOverridden()) {
            row.add("Number");
        }
        else {
            row.add("Time [s]");
        }

        // Same iteration order as fillRow, so header and value columns line up.
        for (Iterator iterator = store.seriesIterator(); iterator.hasNext(); ) {
            SeriesData value = (SeriesData)iterator.next();
            row.add(value.getSeriesName());
        }
    }

    @Override
    protected boolean fillRow(int i, List row) {

        if (store.getSeriesMap().size() == 0) {
            // Returning false means there is no row i; with no series there are no rows at all.
            return false;
        }
        
        LinkedHashMap data = store.getSeriesMap();
        // The first entry of the LinkedHashMap, the earliest inserted series, supplies the times
        // and the row count. Every other series is read at the same index i, so it must hold at
        // least as many values.
        SeriesData series = (SeriesData)data.get(data.keySet().iterator().next());
        com.zendeno.core.model2.SeriesData samples = series.getData();

        if (i >= samples.getSize()) {
            return false;
        }
        
        if (((GraphComponent)getCanvas()).isLabelOverridden()) {
            row.add(String.valueOf(i + 1));
        }
        else {
            // The time is taken relative to the initial zoom, divided by THOUSAND, and rounded to
            // three decimals: a quotient of 1.23456 gives round(1234.56) = 1235, then 1.235.
            row.add(String.valueOf((Math.round(1000.0f * (samples.getTimes()[i] - getCanvas().getInitialZoom())
                / TimelinePanel.THOUSAND)) / 1000f));
        }

        // The grouping separator is stripped from each value, so with ',' as separator "12,345" is
        // written as "12345".
        String separator = String.valueOf(FrontendApplication.GROUPING_SEPARATOR);

        for (Iterator iterator = store.seriesIterator(); iterator.hasNext(); ) {
            SeriesData value = (SeriesData)iterator.next();
            // prefer100 is true and abbreviate is false, so GraphComponent applies the store's
            // scale and prints whole quotients without decimals.
            row.add(String.valueOf(((GraphComponent)getCanvas()).formatAxisValue(
                value.getData().getValues()[i], true, false, false)).replace(separator, ""));
        }
        
        return true;
    }

    @Override
    protected boolean isSupported(ReportFormat format) {

        // CSV is accepted in addition to whatever the base class supports.
        if (super.isSupported(format)) {
            return true;
        }

        return format instanceof CsvFormat;
    }

    @Override
    public boolean isScrollable() {
        return false;
    }
    
    public void onDispose() {
    }

    /**
     * The telemetry of this view; its constants carry the names of the statistic types.
     */
    public TelemetryType getTelemetryType() {
        // Enum valueOf throws IllegalArgumentException if no TelemetryType constant has the
        // descriptor's name.
        return TelemetryType.valueOf(getDescriptor().name());
    }

    public StatisticType getDescriptor() {
        return descriptor;
    }
    
    public boolean isLoaded() {
        return loaded;
    }
    
    public AbstractStatistic getCurrentStore() {
        return getStore();
    }
}
