/*
 * Compares one built-in telemetry kind across snapshots by taking, from each snapshot's metric
 * sets, the entry at the position of its ComparisonType. The constructor builds a template metric
 * with position 0. readState replaces it with a fresh metric and drops series whose key is not in
 * the feedLineTypes option. The inherited updateValues then fills that template from each snapshot
 * once its data is loaded.
 */
package com.zendeno.frontend.telemetryview;

import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.telemetry.MetricFactory;
import com.zendeno.core.metrics2.MetricState;
import com.zendeno.core.metrics.ComparisonType;
import com.zendeno.core.metrics.MetricBase;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.comparison.analysis.ComparisonInfo;

import java.util.List;

public class TelemetryTypeView
extends TelemetryValueView {
    private ComparisonType telemetryType;
    private MetricBase telemetryData;

    public TelemetryTypeView(ComparisonInfo comparisonInfo, AnalysisHost analysisHost, ComparisonType comparisonType) {
        super(comparisonInfo, analysisHost);
        this.telemetryType = comparisonType;
        this.telemetryData = this.createTelemetry(comparisonType);
    }

    @Override
    protected MetricBase getCurrentTelemetry() {
        return this.telemetryData;
    }

    @Override
    public void readState() {
        super.readState();
        this.telemetryData = this.telemetryType.createMetric(MetricFactory.create());
        this.filterFeedTypes(this.telemetryData);
    }

    @Override
    public void updateValues(int snapshotIndex, SnapshotData snapshotData) throws SnapshotException {
        // Data must be loaded before the inherited code reads the snapshot's metrics.
        snapshotData.loadData();
        super.updateValues(snapshotIndex, snapshotData);
    }

    @Override
    protected MetricBase selectTelemetry(SnapshotData snapshotData) {
        // The metric-set array is indexed by enum ordinal, so its order has to match the
        // declaration order of ComparisonType.
        return snapshotData.getMetrics().getMetricSets()[this.telemetryType.ordinal()];
    }

    private void filterFeedTypes(MetricState metricState) {
        List list = (List)this.readOption("feedLineTypes", this.getInfo().getOptions());
        // A series survives only if its key appears in the option list, so an empty list removes
        // every series.
        metricState.getSeriesMap().entrySet().removeIf(entry -> !list.contains(entry.getValue().getKey()));
    }
}
