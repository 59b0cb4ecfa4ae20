/*
 * Counting metric for the probe tracker that also serves as its own series type, so its one entry
 * is keyed by this object with sort index 0 and labelled "Count". isInitializedOnConstruct in the
 * tracker base returns false, and the named constructor calls initialize itself.
 */
package com.zendeno.core.statistics2;

import com.zendeno.core.statistics.SeriesEntry;
import com.zendeno.core.statistics.SnapshotSource;

import java.awt.Color;

public class CountStatistics extends TrackerStatistics implements SeriesType {

    private static Color color = new Color(0, 255, 0);
    private static final Integer ID = 0;

    public CountStatistics(SnapshotSource host) {
        super(host);
    }

    public CountStatistics(SnapshotSource host, String name) {
        super(host, name);
        initialize();
    }

    @Override
    public MetricKind getKind() {
        return MetricKind.COUNT;
    }

    @Override
    public SeriesType getSeries() {
        return this;
    }

    @Override
    protected void createSeries() {
        addEntry(new SeriesEntry(this, this));
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public String getLabel() {
        return "Count";
    }

    @Override
    public String getKey() {
        return "count";
    }

    @Override
    public Integer getSortIndex() {
        return ID;
    }
}
