/*
 * Charts object counts as three lines: a total, non-array objects and arrays. recordSample reads
 * the object and array count columns and adds them position by position to get the total. It
 * records all three lines against the OTHER-category times. TOTAL is registered with addTotalLine,
 * and NON_ARRAYS and ARRAYS with addLine.
 */
package com.zendeno.core.stats;

import com.zendeno.core.CoreMessages;
import com.zendeno.core.telemetry.StatisticsContext;
import com.zendeno.core.telemetry.StatisticsLine;
import com.zendeno.core.data.SeriesWriter;

import java.awt.Color;

/**
 * All objects diagram
 */
public class ObjectStatistics extends Statistics {

    private enum ObjectLine implements Line {

        /**
         * Indexes 1 to 3 give the order total, non-arrays, arrays.
         */
        TOTAL(CoreMessages.getString("object.statistics.total"), "total", new Color(255, 0, 0), 1),
        NON_ARRAYS(CoreMessages.getString("object.statistics.non.arrays"), "nonarrays", new Color(0, 255, 0), 2),
        ARRAYS(CoreMessages.getString("object.statistics.arrays"), "arrays", new Color(0, 0, 255), 3);

        private final String label;
        private final String key;
        private final Color color;
        private final Integer index;

        ObjectLine(String label, String key, Color color, Integer index) {
            this.label = label;
            this.key = key;
            this.color = color;
            this.index = index;
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            return label;
        }

        /** {@inheritDoc} */
        @Override
        public Color getColor() {
            return color;
        }

        /** {@inheritDoc} */
        @Override
        public String getLabel() {
            return label;
        }

        /** {@inheritDoc} */
        @Override
        public String getKey() {
            return key;
        }

        /** {@inheritDoc} */
        @Override
        public Integer getIndex() {
            return index;
        }
    }

    public ObjectStatistics(StatisticsContext context) {
        super(context, StatisticsKind.OBJECT_STATISTICS);
    }

    /** {@inheritDoc} */
    @Override
    public Line getCurrentLine() {
        return ObjectLine.TOTAL;
    }

    /** {@inheritDoc} */
    @Override
    protected void createLines() {
        addTotalLine(new StatisticsLine(this, ObjectLine.TOTAL));
        addLine(new StatisticsLine(this, ObjectLine.NON_ARRAYS));
        addLine(new StatisticsLine(this, ObjectLine.ARRAYS));
    }

    /** {@inheritDoc} */
    @Override
    protected void recordSample(SeriesWriter series) {
        // Object data is timed by the OTHER category.
        int[] times = series.timesFor(SeriesWriter.Category.OTHER);

        int[] objectCounts = series.getObjectCounts();
        int[] arrayCounts = series.getArrayCounts();

        // objectCounts is cloned so that the NON_ARRAYS line still receives the unmodified counts.
        // Example: 40 objects plus 10 arrays record 50 into TOTAL. arrayCounts must be at least as
        // long as objectCounts.
        int[] totalObjectCounts = objectCounts.clone();
        for (int i = 0; i < totalObjectCounts.length; i++) {
            totalObjectCounts[i] += arrayCounts[i];
        }

        lineFor(ObjectLine.TOTAL).record(totalObjectCounts, times);
        lineFor(ObjectLine.NON_ARRAYS).record(objectCounts, times);
        lineFor(ObjectLine.ARRAYS).record(arrayCounts, times);
    }
}
