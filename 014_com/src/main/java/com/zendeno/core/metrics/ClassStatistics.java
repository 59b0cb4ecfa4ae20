/*
 * Turns each profiling snapshot into three per-thread series: the blocked counts, the CPU times,
 * and their element-wise sum. createSeries registers the sum as the total series and the two
 * inputs as ordinary series. applyData, called with each new snapshot, appends the matching arrays
 * against the snapshot's thread ids.
 */
package com.zendeno.core.metrics;

import com.zendeno.core.telemetry.ClassLoadObserver;
import com.zendeno.core.metrics2.MetricSeries;
import com.zendeno.core.snapshot.ProfilingData2;

import java.awt.Color;

public class ClassStatistics extends MetricBase {

    /**
     * Fixed series descriptors. getName and toString both return the label, while getKey returns
     * the short key and the order number ranks the series.
     */
    private enum ClassStatisticKind implements Series {
        TOTAL_CLASSES("Total number of classes", "total", new Color(255, 0, 0), 1),
        FILTERED_CLASSES("Non-CPU-profiled classes", "filtered", new Color(0, 255, 0), 2),
        UNFILTERED_CLASSES("CPU-profiled classes", "unfiltered", new Color(0, 0, 255), 3);

        private String label;
        private String key;
        private Color color;
        private Integer order;

        private ClassStatisticKind(String label, String key, Color color, Integer order) {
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

    public ClassStatistics(ClassLoadObserver classLoadObserver) {
        super(classLoadObserver, ComparisonType.CLASS_STATISTICS);
    }

    @Override
    public Series getPrimarySeries() {
        return ClassStatisticKind.TOTAL_CLASSES;
    }

    @Override
    protected void createSeries() {
        addTotalSeries(new MetricSeries(this, ClassStatisticKind.TOTAL_CLASSES));
        addSeries(new MetricSeries(this, ClassStatisticKind.FILTERED_CLASSES));
        addSeries(new MetricSeries(this, ClassStatisticKind.UNFILTERED_CLASSES));
    }

    @Override
    protected void applyData(ProfilingData2 profilingData) {
        final int[] threadIds = profilingData.getThreadIds();
        final int[] values1 = profilingData.getBlockedCounts();
        final int[] values2 = profilingData.getCpuTimes();
        // The sum is built in a cloned array so that values1, which still goes to its own series
        // below, stays unchanged; for example [2, 5] plus [1, 3] gives total [3, 8]. values2 must
        // be at least as long as values1.
        final int[] total = values1.clone();
        for (int i = 0; i < total.length; i++) {
            total[i] += values2[i];
        }
        getSeries(ClassStatisticKind.TOTAL_CLASSES).addValues(total, threadIds);
        getSeries(ClassStatisticKind.FILTERED_CLASSES).addValues(values1, threadIds);
        getSeries(ClassStatisticKind.UNFILTERED_CLASSES).addValues(values2, threadIds);
    }

}
