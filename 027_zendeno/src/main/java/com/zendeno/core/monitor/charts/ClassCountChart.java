/*
 * Class-count chart with three series (total, filtered and unfiltered class counts) fed from each
 * ClassLoadResponse, where the total is derived per sample by summing the other two.
 */
package com.zendeno.core.monitor.charts;

import com.zendeno.core.comm.reply.ClassLoadResponse;
import com.zendeno.core.telemetry.ChartHost;
import com.zendeno.core.telemetry.Series;

import java.awt.Color;

public class ClassCountChart extends BaseChart {
    public ClassCountChart(ChartHost session) {
        super(session, StatisticsType.CLASS_STATISTICS);
    }

    public Metric getDefaultSeries() {
        return ClassSeries.TOTAL_CLASSES;
    }

    /**
     * The total series is added first, then the filtered and unfiltered series.
     */
    protected void initSeries() {
        addSeries(new Series(this, ClassSeries.TOTAL_CLASSES));
        addSeries(new Series(this, ClassSeries.FILTERED_CLASSES));
        addSeries(new Series(this, ClassSeries.UNFILTERED_CLASSES));
    }

    protected void update(ClassLoadResponse response) {
        int[] timestamps = response.getTimes();
        int[] filtered = response.getFilteredCounts();
        int[] unfiltered = response.getUnfilteredCounts();

        // Cloned so the summing does not alter the filtered array, which is also added below.
        // Example: filtered [3,5] and unfiltered [10,20] give total [13,25]; unfiltered must be at
        // least as long as filtered.
        int[] total = (int[]) filtered.clone();
        for (int i = 0; i < total.length; i++) total[i] += unfiltered[i];

        // All three series receive the same timestamps array.
        getSeries(ClassSeries.TOTAL_CLASSES).add(total, timestamps);
        getSeries(ClassSeries.FILTERED_CLASSES).add(filtered, timestamps);
        getSeries(ClassSeries.UNFILTERED_CLASSES).add(unfiltered, timestamps);
    }

    /**
     * Each constant carries a label used by both getLabel and toString, a short key, a plot color
     * and an integer code; the codes run 1 to 3 in declaration order.
     */
    private enum ClassSeries implements Metric {
        TOTAL_CLASSES("Total number of classes", "total", new Color(255, 0, 0), Integer.valueOf(1)),
        FILTERED_CLASSES("Non-CPU-profiled classes", "filtered", new Color(0, 255, 0), Integer.valueOf(2)),
        UNFILTERED_CLASSES("CPU-profiled classes", "unfiltered", new Color(0, 0, 255), Integer.valueOf(3));
        private String description;
        private String shortName;
        private Color color;
        private Integer code;

        private ClassSeries(String description, String shortName, Color color, Integer code) {
            this.description = description;
            this.shortName = shortName;
            this.color = color;
            this.code = code;
        }

        public String toString() {
            return description;
        }

        public Color getColor() {
            return color;
        }

        public String getLabel() {
            return description;
        }

        public String getKey() {
            return shortName;
        }

        public Integer getCode() {
            return code;
        }
    }
}
