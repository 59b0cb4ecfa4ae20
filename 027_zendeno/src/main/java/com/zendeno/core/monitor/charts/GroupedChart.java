/*
 * GC activity chart that keeps one GcActivityChart per collector name, plus its own series holding
 * the sum across collectors. update routes each GC_ACTIVITY telemetry entry to its group chart and
 * accumulates the values into the overall series. Writing and reading handle the group map before
 * the chart's own series.
 */
package com.zendeno.core.monitor.charts;

import com.zendeno.core.comm.reply.ClassLoadResponse;
import com.zendeno.core.data.TelemetryType;
import com.zendeno.core.telemetry.ChartHost;
import com.zendeno.core.telemetry.StatsContainer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Chart with sub-charts by group
 */
public class GroupedChart extends GcActivityChart {
    /**
     * The TreeMap keeps groups sorted by name, so writeMap emits them in that order.
     */
    private Map<String, GcActivityChart> groups = new TreeMap();

    public GroupedChart(ChartHost host) {
        super(host);
    }

    public Map<String, GcActivityChart> getGroups() {
        return groups;
    }

    /**
     * Groups are cleared as well, so a reset chart holds no per-collector charts.
     */
    public void reset() {
        super.reset();
        groups.clear();
    }

    protected void update(ClassLoadResponse response) {
        int[] timestamps = response.getTimes();
        List sampleFormat = response.getAdditionalTelemetryInfos();
        if (sampleFormat == null) return;

        int n = sampleFormat.size();
        Map overallValues = new HashMap(1);

        for (int i = 0; i < n; i++) {
            ClassLoadResponse.SampleEntry sampleEntry = (ClassLoadResponse.SampleEntry) sampleFormat.get(i);
            if (sampleEntry.getType() == TelemetryType.GC_ACTIVITY) {
                int[] values = (int[]) response.getExtraValues().get(i);
                GcActivityChart groupChart = getOrCreateGroup(sampleEntry);
                groupChart.getSeries(ActivitySeries.ACTIVITY).add(values, timestamps);
                // Each group chart's listeners are notified here as its data arrives; this chart's
                // own listeners are notified afterwards by onMessage.
                groupChart.notifyListeners();

                accumulate(overallValues, ActivitySeries.ACTIVITY, values);
            }
        }

        // The overall series gets the element-wise sum; for example, collectors with [10,20] and
        // [5,5] give [15,25].
        getSeries(ActivitySeries.ACTIVITY).add((int[]) overallValues.get(ActivitySeries.ACTIVITY), timestamps);
    }

    private GcActivityChart getOrCreateGroup(ClassLoadResponse.SampleEntry sampleEntry) {
        String key = sampleEntry.getName();
        GcActivityChart result = groups.get(key);
        if (result == null) {
            result = new GcActivityChart(getSession());
            groups.put(key, result);
        }
        return result;
    }

    public void write(DataOutput dataOutput) throws IOException {
        writeMap(dataOutput, groups);
        super.write(dataOutput);
    }

    public boolean read(DataInput dataInput, int version) throws IOException {
        if (dataInput == null) return false;
        readMap(groups, dataInput, version, GcActivityChart.class);
        return super.read(dataInput, version);
    }

    public void copyFrom(StatsContainer statsContainer) {
        super.copyFrom(statsContainer);
        // The source must be a GroupedChart; its groups are copied into new chart instances after
        // the chart's own series.
        GroupedChart groupedChart = (GroupedChart) statsContainer;
        copyMap(groups, groupedChart.groups, GcActivityChart.class);
    }
}
