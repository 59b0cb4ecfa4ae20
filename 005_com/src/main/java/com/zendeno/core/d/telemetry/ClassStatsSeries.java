/*
 * Turns the class statistics of each telemetry update into three chart lines keyed by the nested
 * enum. The FILTERED line takes the array from getClassesUnloaded, the UNFILTERED line the one
 * from getClassesLoaded, and the TOTAL line their element-wise sum. All three share the CLASSES
 * sample array. TOTAL is registered through addTotalSeries and is the default key.
 */
package com.zendeno.core.d.telemetry;

import com.zendeno.core.stats.Line;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.snapshot.TelemetryData;
import com.zendeno.core.model.ModelListener;
import com.zendeno.core.profile.SessionSeries;

import java.awt.Color;

public class ClassStatsSeries extends MetricSeries {

    /**
     * Each constant carries a localized label, a key string, a fixed color and an order index,
     * exposed through the Line methods; toString returns the label.
     */
    private enum ClassStatsKind implements Line {
        TOTAL_CLASSES(CoreMessages.getString("class.statistics.total.classes"), "total", new java.awt.Color(0xff, 0x00, 0x00), 1),
        FILTERED_CLASSES(CoreMessages.getString("class.statistics.filtered.classes"), "filtered", new java.awt.Color(0x00, 0xff, 0x00), 2),
        UNFILTERED_CLASSES(CoreMessages.getString("class.statistics.unfiltered.classes"), "unfiltered", new java.awt.Color(0x00, 0x00, 0xff), 3);

        private final String label;
        private final String name;
        private final java.awt.Color color;
        private final Integer order;

        private ClassStatsKind(String labelName, String propName, java.awt.Color seriesColor, Integer orderIndex) {
            this.label = labelName;
            this.name = propName;
            this.color = seriesColor;
            this.order = orderIndex;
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
        public String getLabel() {
            return label;
        }

        @Override
        public String getKey() {
            return name;
        }

        @Override
        public Integer getIndex() {
            return order;
        }
    }

    public ClassStatsSeries(ModelListener metaProvider) {
        super(metaProvider, TelemetryType.CLASS_STATISTICS);
    }

    @Override
    public Line defaultKey() {
        return ClassStatsKind.TOTAL_CLASSES;
    }

    @Override
    protected void createSeries() {
        addTotalSeries(new SessionSeries(this, ClassStatsKind.TOTAL_CLASSES));
        putEntry(new SessionSeries(this, ClassStatsKind.FILTERED_CLASSES));
        putEntry(new SessionSeries(this, ClassStatsKind.UNFILTERED_CLASSES));
    }

    @Override
    protected void update(TelemetryData telemetryData) {
        int[] samples = telemetryData.getSamples(TelemetryData.Category.CLASSES);
        int[] filteredSeries = telemetryData.getClassesUnloaded();
        int[] unfilteredSeries = telemetryData.getClassesLoaded();
        // The clone keeps the sum from changing the array used for the FILTERED line. The loop
        // walks the length of the first array, so the loaded array must be at least as long.
        // Example: unloaded [2,3] and loaded [10,12] give a total of [12,15].
        int[] totalSeries = filteredSeries.clone();
        for (int i=0;i<totalSeries.length;i++) {
            totalSeries[i]+=unfilteredSeries[i];
        }
        // These lookups find the three entries built in createSeries; refresh must have run before
        // data arrives.
        getEntry(ClassStatsKind.TOTAL_CLASSES).add(totalSeries, samples);
        getEntry(ClassStatsKind.FILTERED_CLASSES).add(filteredSeries, samples);
        getEntry(ClassStatsKind.UNFILTERED_CLASSES).add(unfilteredSeries, samples);
    }

}
