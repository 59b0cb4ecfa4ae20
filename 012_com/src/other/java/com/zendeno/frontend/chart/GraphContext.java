/*
 * Chart context tied to one ProfileData telemetry source. On each change event it marks itself not
 * loaded and, through SwingLafUtils.runOnEdt, either restores the saved span or resets the graph's
 * zoom, then refreshes the graph and the table. It also feeds table and CSV export with a time or
 * number column followed by one column per series, taking the timestamps from the first series.
 */
package com.zendeno.frontend.chart;

import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.core.data.DataEvent;
import com.zendeno.core.data.DataListener;
import com.zendeno.core.data.DataSeries;
import com.zendeno.core.data.Samples.SampleArray;
import com.zendeno.core.data.profile.ProfileData;
import com.zendeno.core.data.profile.ProfileDataSource;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.settings.ViewSettings2;
import com.zendeno.frontend.view.AbstractTabbedView;
import com.zendeno.frontend.view.ExportFormats;
import com.zendeno.frontend.view.ViewContext;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class GraphContext<F extends GraphModel, T extends StandardGraph<F>>
    extends TypedChart<F, T>
    implements DataListener
{
    private static final String VIEW_ID = "zendeno.views.telemetry";

    protected ProfileData telemetry;
    private ProfileDataSource telemetryInfo;
    private boolean loaded = false;

    /**
     * The data source and data model come from this first telemetry; setTelemetry does not replace
     * telemetryInfo, so getTelemetryName keeps naming this one.
     */
    public GraphContext(AbstractTabbedView<F> container, ProfileData telemetry, ViewContext<F> parent) {
        super(container, parent);
        this.telemetry = telemetry;
        telemetryInfo = telemetry.getDataSource();
        setDataModel(telemetryInfo.getDataModel());
        telemetry.addListener(this);
    }

    public ProfileData getTelemetry() {
        return telemetry;
    }

    public String getTelemetryName() {
        return telemetryInfo.getName();
    }

    /**
     * The listener moves from the old telemetry to the new one before the reset, so change events
     * from the new data reach onDataChanged.
     */
    public void setTelemetry(ProfileData telemetry) {
        this.telemetry.removeListener(this);
        this.telemetry = telemetry;
        telemetry.addListener(this);
        telemetry.reset();
    }

    protected String getDefaultTitle() {
        return getName() + " telemetry";
    }

    /**
     * Clears under the telemetry model's lock; loaded becomes true here and false again on the
     * next data change.
     */
    protected void resetData() {
        synchronized (getTelemetryModel()) {
            getTelemetryModel().clearData();
            loaded = true;
            getGraph().resetZoom();
        }
    }

    public ViewSettings2 getTelemetryCell() {
        return (ViewSettings2) getSettings();
    }

    public String getViewId() {
        return VIEW_ID;
    }

    public void onDispose() {
    }

    public void onDataChanged(DataEvent e) {
        loaded = false;
        SwingLafUtils.runOnEdt(new Runnable() {
            public void run() {
                updateView();
            }
        });
    }

    protected void updateView() {
        StandardGraph graph = getGraph();
        // Integer.MIN_VALUE marks that no span was saved. Otherwise the span is the saved one less
        // the graph's limit: 12000 with limit 2000 gives 10000.
        if (telemetry.getSavedSpan() == Integer.MIN_VALUE) {
            graph.resetZoom();
        }
        else {
            graph.setSpan(telemetry.getSavedSpan() - getGraph().getLimit());
        }
        graph.refreshData();
        refreshTable();
    }

    protected void addHeaders(List<String> cols) {
        if (getGraph().isNumberAxis()) {
            cols.add("Number");
        }
        else {
            cols.add("Time [s]");
        }
        for (Iterator iter = telemetry.getSeriesIterator(); iter.hasNext();) {
            DataSeries series = (DataSeries) iter.next();
            cols.add(series.getName());
        }
    }

    /**
     * Returning false tells the caller that row i is past the end, measured by the first series'
     * sample count, or that there are no series at all.
     */
    protected boolean addRow(int i, List<String> cols) {
        if (telemetry.getSeriesMap().size() == 0) {
            return false;
        }
        // Extract the time stamps from the first data series
        LinkedHashMap seriesMap = telemetry.getSeriesMap();
        DataSeries firstSeries = (DataSeries) seriesMap.get(seriesMap.keySet().iterator().next());
        SampleArray sampleArray = firstSeries.getSampleArray();
        if (i >= sampleArray.size()) {
            return false;
        }
        if (getGraph().isNumberAxis()) {
            cols.add(String.valueOf(i + 1));
        }
        else {
            // The offset from the start time is converted to seconds and rounded to three
            // decimals: 2.34567 s gives 2346 / 1000 = 2.346.
            float displayX = Math.round(1000.0f * (sampleArray.getTimes()[i] - firstSeries.getProfileData().getStartTime()) / TimeUnits.SECOND) / 1000.0f;
            cols.add(String.valueOf(displayX));
        }
        for (Iterator iter = telemetry.getSeriesIterator(); iter.hasNext();) {
            DataSeries series = (DataSeries) iter.next();
            // Relies on every series having an index at position i, the same position read from
            // the first series.
            int value = series.getSampleArray().getIndices()[i];
            cols.add(String.valueOf(getGraph().formatTick(value, true)));
        }
        return true;
    }

    protected boolean accepts(ExportFormats.ExportFormat format) {
        return super.accepts(format) || format instanceof ExportFormats.CsvFormat;
    }

    protected boolean isCompact() {
        return false;
    }

    public ProfileDataSource getTelemetryInfo() {
        return telemetryInfo;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public ProfileData getTelemetryModel() {
        return getTelemetry();
    }
}
