/*
 * Compares one fixed telemetry type across snapshots. Each session's metric is taken from its
 * analysis by the type's ordinal. restoreState replaces the shared metric with a fresh one that
 * keeps only the lines whose types are listed in "feedLineTypes". fillRow loads telemetry before
 * the inherited code copies values into it.
 */
package com.zendeno.frontend.comparison.telemetry;

import com.zendeno.core.session.SnapshotException;
import com.zendeno.core.session.SnapshotSession;
import com.zendeno.core.statistics.SampleOptions;
import com.zendeno.core.statistics.Series;
import com.zendeno.core.statistics.SeriesEntry;
import com.zendeno.core.statistics2.Metric;
import com.zendeno.core.statistics.telemetry.TelemetryType;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TelemetryComparison extends AbstractTelemetryComparison {
    private static final String TELEMETRY_ID = "zendeno.comparisons.telemetry";

    private TelemetryType   telemetryType;
    private Metric              telemetryData;

    public TelemetryComparison(ComparisonInfo info, SnapshotComparisonFrame window,
            TelemetryType type) {
        super(info, window);
        this.telemetryType = type;
        // A metric exists from construction, so getTelemetryData never returns null even before
        // restoreState.
        this.telemetryData = createTelemetryData(telemetryType);
    }

    @Override
    public String getTypeId() {
        return TELEMETRY_ID;
    }

    @Override
    protected Metric getTelemetryData() {
        return telemetryData;
    }

    @Override
    public void restoreState() {
        super.restoreState();

        // The metric is recreated on each restore, so the line filter below starts from the full
        // set of lines every time.
        telemetryData = telemetryType.createMetric(SampleOptions.getDefault());
        filterFeedTypes(telemetryData);
    }

    @Override
    public void fillRow(int index, SnapshotSession s) throws SnapshotException {
        // Telemetry must be loaded before the inherited fillRow reads the analysis metrics.
        s.loadTelemetry();
        super.fillRow(index, s);
    }

    @Override
    protected Metric selectTelemetryGroup(SnapshotSession s) {
        // Relies on the analysis metrics array being ordered like the TelemetryType constants.
        return s.getAnalysis().getMetrics()[telemetryType.ordinal()];
    }

    /**
     * Removes every line whose type is absent from "feedLineTypes", so an empty list leaves no
     * lines.
     */
    private void filterFeedTypes(Series series) {
        List feedLineTypes = (List) lookup("feedLineTypes", getInfo()
                .getEntries());
        Iterator iter = series.getEntries()
                .entrySet().iterator();
        while (iter.hasNext()) {
            SeriesEntry entry = (SeriesEntry) ((Map.Entry) iter.next()).getValue();
            if (!feedLineTypes.contains(entry.getType()))
                iter.remove();
        }
    }
}
