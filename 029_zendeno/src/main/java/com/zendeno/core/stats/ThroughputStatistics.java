/*
 * Charts recorded throughput as a single CREATED line. Each recordSample call copies the
 * throughput-count column of a SeriesWriter into that line, timed by the THROUGHPUT category. The
 * chart reports PER_SECOND with a time scale of 1000.0, the same pair HeapStatistics returns.
 */
package com.zendeno.core.stats;

import com.zendeno.agent.probe.structures.TelemetryType;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.telemetry.StatisticsContext;
import com.zendeno.core.telemetry.StatisticsLine;
import com.zendeno.core.data.SeriesWriter;

import java.awt.Color;

/**
 * Diagram with statistics about the recorded throughput.
 */
public class ThroughputStatistics extends Statistics {

    private enum ThroughputLine implements Line {

        /**
         * Single line with key "created", index 1 and a blue color.
         */
        CREATED(CoreMessages.getString("jfr.throughput.created"), "created", new Color(0, 0, 255), 1);

        private final String label;
        private final String key;
        private final Color color;
        private final Integer index;

        ThroughputLine(String label, String key, Color color, Integer index) {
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

    /**
     * The parameter is named model but is a StatisticsContext passed straight to the base
     * constructor.
     */
    public ThroughputStatistics(StatisticsContext model) {
        super(model, StatisticsKind.RECORDED_THROUGHPUT);
    }

    /** {@inheritDoc} */
    @Override
    public Line getCurrentLine() {
        return ThroughputLine.CREATED;
    }

    /** {@inheritDoc} */
    @Override
    protected void createLines() {
        addLine(new StatisticsLine(this, ThroughputLine.CREATED));
    }

    /** {@inheritDoc} */
    @Override
    protected void recordSample(SeriesWriter series) {
        // Times are taken from the THROUGHPUT category, which matches the counts read next.
        int[] times = series.timesFor(SeriesWriter.Category.THROUGHPUT);
        int[] procountTotals = series.getThroughputCounts();
        lineFor(ThroughputLine.CREATED).record(procountTotals, times);
    }

    /** {@inheritDoc} */
    @Override
    public TelemetryType getTrackerType() {
        // PER_SECOND is used together with the 1000.0 time scale below.
        return TelemetryType.PER_SECOND;
    }

    /** {@inheritDoc} */
    @Override
    public double getTimeScale() {
        return 1000.0;
    }

}
