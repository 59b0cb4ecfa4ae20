/*
 * Charts the number of loaded classes as a single line. createLines registers one StatisticsLine
 * for TOTAL_CLASSES, and getCurrentLine reports that same line. Each recordSample call takes the
 * class-count column from a SeriesWriter and records it into that line, timed by the CLASSES
 * category.
 */
package com.zendeno.core.stats;

import com.zendeno.core.CoreMessages;
import com.zendeno.core.telemetry.StatisticsContext;
import com.zendeno.core.telemetry.StatisticsLine;
import com.zendeno.core.data.SeriesWriter;

import java.awt.Color;

/**
 * All loaded classes diagram
 */
public class ClassStatistics extends Statistics {

    private enum ClassLine implements Line {

        /**
         * The only constant of this enum, with key "total" and index 1; its label is fetched from
         * CoreMessages when the enum is first initialized.
         */
        TOTAL_CLASSES(CoreMessages.getString("jfr.class.statistics.total.classes"), "total", new Color(0, 0, 255), 1);

        private final String label;
        private final String key;
        private final Color color;
        private final Integer index;

        ClassLine(String label, String key, Color color, Integer index) {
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

    public ClassStatistics(StatisticsContext context) {
        super(context, StatisticsKind.CLASS_STATISTICS);
    }

    /** {@inheritDoc} */
    @Override
    public Line getCurrentLine() {
        return ClassLine.TOTAL_CLASSES;
    }

    /** {@inheritDoc} */
    @Override
    protected void createLines() {
        addLine(new StatisticsLine(this, ClassLine.TOTAL_CLASSES));
    }

    /** {@inheritDoc} */
    @Override
    protected void recordSample(SeriesWriter series) {
        // Times are taken from the CLASSES category, which matches the class-count column read on
        // the next line.
        int[] times = series.timesFor(SeriesWriter.Category.CLASSES);
        int[] totalClasses = series.getClassCounts();
        // lineFor finds the line that createLines registered for TOTAL_CLASSES.
        lineFor(ClassLine.TOTAL_CLASSES).record(totalClasses, times);
    }
}
