package com.zendeno.core.data.stats;

import com.zendeno.core.comm.response.SessionStatusMessage;
import com.zendeno.core.graph.SeriesData;
import com.zendeno.core.model2.SessionOwner;
import com.zendeno.core.profile.LineColors;
import com.zendeno.core.stats.AbstractStatistic;
import com.zendeno.core.stats.Series;
import com.zendeno.core.stats.SimpleSeries;
import com.zendeno.core.stats.StatisticType;
import com.zendeno.core.stats.TrackerFactory;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Data set of one element tracked by the probe tracker: one series per column of the tracking
 * data, in the order of the agent's data vectors, and for several columns a total series (the
 * result table). The values come from the probe telemetry responses that ProbeTrackerView merges
 * in. Subclasses name the columns; initialize builds the series once their fields are set.
 */
public abstract class TrackingResult extends AbstractStatistic {

    private final String label;
    private List columns = new ArrayList();
    private SeriesData resultTable;

    protected TrackingResult(SessionOwner owner, String label) {
        super(owner, StatisticType.PROBE_TELEMETRY);
        this.label = label;
    }

    @Override
    protected boolean shouldRefresh() {
        return false;
    }

    public void initialize() {
        reload();
    }

    /**
     * The names of the columns; called when the series are built.
     */
    protected abstract String[] getColumnNames();

    /**
     * What is written in front of the result's data, so that a snapshot can recreate the result.
     */
    public abstract TrackerFactory getFactory();

    /**
     * The total series is kept outside the series map, so it is not stacked with the columns.
     */
    @Override
    protected void initSeries() {
        columns = new ArrayList();
        resultTable = null;
        String[] names = getColumnNames();
        if (names == null) {
            return;
        }
        for (int i = 0; i < names.length; i++) {
            SeriesData data = new SeriesData(this, new SimpleSeries(names[i], LineColors.getPaletteColor(i), Integer.valueOf(i)));
            if (i == 0) {
                addPrimarySeries(data);
            } else {
                addSeries(data);
            }
            columns.add(data);
        }
        if (names.length > 1) {
            resultTable = new SeriesData(this, new SimpleSeries(label, Color.BLACK, Integer.valueOf(names.length)));
        }
    }

    public String getLabel() {
        return label;
    }

    /**
     * The column series, one per data vector of the tracking data.
     */
    public List getColumns() {
        return columns;
    }

    /**
     * The total of all columns, or null for a single column.
     */
    public SeriesData getResultTable() {
        return resultTable;
    }

    @Override
    public Series getDefaultSeries() {
        return columns.isEmpty() ? null : ((SeriesData) columns.get(0)).getSeries();
    }

    @Override
    protected void applyResponse(SessionStatusMessage message) {
        // tracking data arrives as probe telemetry responses, see ProbeTrackerView
    }
}
