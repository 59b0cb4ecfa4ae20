/*
 * Extracts the CPU usage counter from each profiling snapshot into a single percent-valued series.
 * createSeries builds that one series and getPrimarySeries names it. applyData looks up the CPU
 * usage entry among the snapshot's telemetry descriptors and appends its values against the thread
 * ids.
 */
package com.zendeno.core.metrics;

import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.calltree.ProbeType;
import com.zendeno.core.telemetry.ClassLoadObserver;
import com.zendeno.core.metrics2.MetricSeries;
import com.zendeno.core.snapshot.ProfilingData2;
import com.zendeno.core.snapshot.ProfilingData2.TelemetryInfo;

import java.awt.Color;
import java.util.List;

public class CpuLoad extends MetricBase {

    /**
     * Single descriptor for the load series; its label serves as both display name and string
     * form.
     */
    private enum CpuKind implements Series {
        LOAD("CPU load", "load", new Color(0, 255, 0), 0);

        private String label;
        private String key;
        private Color color;
        private Integer order;

        private CpuKind(String label, String key, Color color, Integer order) {
            this.label = label;
            this.key = key;
            this.color = color;
            this.order = order;
        }

        @Override
        public String toString() {
            return label;
        }

        @Override
        public Color getColor() {
            return color;
        }

        @Override
        public String getName() {
            return label;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public Integer getOrder() {
            return order;
        }

    }

    public CpuLoad(ClassLoadObserver classLoadObserver) {
        super(classLoadObserver, ComparisonType.CPU_LOAD);
    }

    @Override
    public Series getPrimarySeries() {
        return CpuKind.LOAD;
    }

    @Override
    protected void createSeries() {
        addSeries(new MetricSeries(this, CpuKind.LOAD));
    }

    @Override
    public Unit getUnit() {
        return Unit.PERCENT;
    }

    @Override
    protected void applyData(ProfilingData2 profilingData) {
        final int[] threadIds = profilingData.getThreadIds();
        final List<TelemetryInfo> telemetryInfos = profilingData.getTelemetryInfos();
        // A snapshot without telemetry descriptors contributes nothing.
        if (telemetryInfos == null) {
            return;
        }
        final int size = telemetryInfos.size();
        // Descriptors and counter series are read as parallel lists, so the counter array for
        // descriptor i is getCounterSeries().get(i). Because of the break, only the first CPU
        // usage entry is used; if there is none, no values are added.
        for (int i = 0; i < size; i++) {
            final TelemetryInfo info = telemetryInfos.get(i);
            if (info.getTelemetryType() == ProbeType.CPU_USAGE) {
                final int[] cpuValues = (int[]) profilingData.getCounterSeries().get(i);
                getSeries(getPrimarySeries()).addValues(cpuValues, threadIds);
                break;
            }
        }
    }
}
