/*
 * Compares one telemetry group of a probe across snapshots. readState takes the probe id and group
 * index from the options. The first updateValues call loads the snapshot and copies that group
 * into a cached MeasurementRequest template. It trims the template to the chosen feed-line indices
 * and records the group's name as a displayed parameter. Each snapshot then supplies the same
 * group by index through selectTelemetry, and the inherited code writes one reduced value per
 * template series.
 */
package com.zendeno.frontend.probeview;

import com.zendeno.agent.probe.structures.TelemetryGroup;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.metrics2.MetricState;
import com.zendeno.core.telemetry.ProbeMetrics;
import com.zendeno.core.metrics.ComparisonType;
import com.zendeno.core.metrics.MeasurementRequest;
import com.zendeno.core.metrics.MetricBase;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.comparison.analysis.ComparisonException;
import com.zendeno.frontend.comparison.analysis.ComparisonInfo;
import com.zendeno.frontend.comparison.analysis.ParameterValue;
import com.zendeno.frontend.telemetryview.TelemetryValueView;

import java.util.Iterator;
import java.util.List;

public class TelemetryComparison
extends TelemetryValueView {
    private String probeMetaData;
    private int telemetryIndex;
    private MetricBase telemetryGroupCache;

    public TelemetryComparison(ComparisonInfo info, AnalysisHost analysisHost) {
        super(info, analysisHost);
    }

    @Override
    public void readState() {
        super.readState();
        this.probeMetaData = (String)this.readOption("probeMetaData", this.getInfo().getOptions());
        this.telemetryIndex = (Integer)this.readOption("telemetryIndex", this.getInfo().getOptions());
    }

    @Override
    public void updateValues(int snapshotIndex, SnapshotData snapshotData) throws SnapshotException {
        snapshotData.loadData();
        snapshotData.loadIndex();
        // The template is built once, from whichever snapshot is processed first, and reused for
        // all later snapshots.
        if (this.telemetryGroupCache == null) {
            MeasurementRequest measurementRequest;
            List list = this.resolveTelemetryGroup(snapshotData).getItems();
            this.telemetryGroupCache = measurementRequest = new MeasurementRequest(list, false, snapshotData);
            this.filterFeedLines(measurementRequest);
            this.getInfo().getOptions().put("telemetryGroup", new ParameterValue("Telemetry group", this.findTelemetryGroupName(snapshotData)));
        }
        super.updateValues(snapshotIndex, snapshotData);
    }

    private String findTelemetryGroupName(SnapshotData snapshotData) {
        boolean seenZeroType = false;
        int groupIndex = 0;
        // once a group of type 0 has been seen, only groups of that type are counted
        for (TelemetryGroup telemetryGroup : this.toTelemetryList(snapshotData.getProbe(this.probeMetaData).getTelemetries())) {
            // Example: with group types 1, 0, 1 and index 2, the first group raises the count to 1
            // and the second (type 0) raises it to 2, so the third group's name is returned.
            if (groupIndex == this.telemetryIndex) {
                return telemetryGroup.getName();
            }
            if (telemetryGroup.getType() == 0) {
                seenZeroType = true;
                ++groupIndex;
                continue;
            }
            if (seenZeroType) continue;
            ++groupIndex;
        }
        // Returned when the loop never reaches the requested index.
        return "<Unknown>";
    }

    private List<TelemetryGroup> toTelemetryList(List list) {
        return list;
    }

    protected MeasurementRequest resolveTelemetryGroup(SnapshotData snapshotData) {
        List list = this.findProbeData(snapshotData).getGroups();
        // In headless runs an out-of-range index prints a one-based message (index 0 shows as 1)
        // and ends the process with status 1 rather than throwing.
        if (FrontendApplication.getInstance().isHeadless() && (this.telemetryIndex >= list.size() || this.telemetryIndex < 0)) {
            System.err.println("The telemetry group with index " + (this.telemetryIndex + 1) + " could not be found for the selected probe.");
            System.exit(1);
        }
        // Outside headless mode, an index at or beyond the group count raises a
        // ComparisonException that names the snapshot file.
        if (list.size() > this.telemetryIndex) {
            return (MeasurementRequest)list.get(this.telemetryIndex);
        }
        throw new ComparisonException("No telemetry data can be found in " + snapshotData.getFile().getName());
    }

    private ProbeMetrics findProbeData(SnapshotData snapshotData) {
        return snapshotData.getMetrics().lookup(this.probeMetaData, null);
    }

    @Override
    protected MetricBase getCurrentTelemetry() {
        // Until the template exists, a fresh probe-telemetry metric with position 0 is returned.
        return this.telemetryGroupCache == null ? this.createTelemetry(ComparisonType.PROBE_TELEMETRY) : this.telemetryGroupCache;
    }

    private void filterFeedLines(MetricState metricState) {
        List list = (List)this.readOption("feedLineIndices", this.getInfo().getOptions());
        // An empty index list keeps every series. Example: indices [0, 2] over four series keep
        // the first and third in map iteration order.
        if (!list.isEmpty()) {
            Iterator iterator = metricState.getSeriesMap().entrySet().iterator();
            int lineIndex = 0;
            while (iterator.hasNext()) {
                iterator.next();
                if (!list.contains(lineIndex)) {
                    iterator.remove();
                }
                ++lineIndex;
            }
        }
    }

    @Override
    public int getFlags() {
        // Adds bit 2 to the flags from TelemetryValueView, which itself adds 0x10.
        return 2 | super.getFlags();
    }

    @Override
    protected MetricBase selectTelemetry(SnapshotData snapshotData) {
        return this.resolveTelemetryGroup(snapshotData);
    }
}
