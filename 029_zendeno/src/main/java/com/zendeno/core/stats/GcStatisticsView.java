package com.zendeno.core.stats;

import com.zendeno.agent.probe.structures.TelemetryType;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.telemetry.StatisticsContext;
import com.zendeno.core.telemetry.StatisticsLine;
import com.zendeno.core.data.SeriesWriter;

import java.awt.Color;

/**
 * Statistics with a single line for either the GC activity or the GC pauses.
 */
public class GcStatisticsView extends Statistics {

    /**
     * Both GC lines are static and shared by every instance, so the line objects used as keys are
     * the same across all views.
     */
    private static final GcLine activityLine = new GcLine(CoreMessages.getString("gc.activity.line.label"));
    private static final GcLine pausesLine = new GcLine(CoreMessages.getString("gc.pauses.line.label"));

    /**
     * Activity and pauses lines differ only in label; they share one key, one index and one color.
     */
    protected static class GcLine implements Line {
        private static final Color COLOR = new Color(0, 255, 0);

        private String label;

        protected GcLine(String label) {
            this.label = label;
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            return label;
        }

        /** {@inheritDoc} */
        @Override
        public Color getColor() {
            return COLOR;
        }

        /** {@inheritDoc} */
        @Override
        public String getLabel() {
            return label;
        }

        /** {@inheritDoc} */
        @Override
        public String getKey() {
            // Both the activity and the pauses line report this key, so stored data is keyed the
            // same whichever line is current.
            return "activity";
        }

        /** {@inheritDoc} */
        @Override
        public Integer getIndex() {
            return 0;
        }
    }

    public GcStatisticsView(StatisticsContext context) {
        super(context, StatisticsKind.GC_STATISTICS);
    }

    /** {@inheritDoc} */
    @Override
    public Line getCurrentLine() {
        return currentGcLine();
    }

    /** {@inheritDoc} */
    @Override
    protected void createLines() {
        // Only the line current at creation time is added; lineFor of the other GC line relies on
        // both sharing key and index.
        addLine(new StatisticsLine(this, currentGcLine()));
    }

    /** {@inheritDoc} */
    @Override
    public TelemetryType getTrackerType() {
        return TelemetryType.PERCENT;
    }

    /**
     * Record a sample recorded via a {@link SeriesWriter}.
     * 
     * @param series
     *            a populated {@link SeriesWriter}
     */
    @Override
    protected void recordSample(SeriesWriter series) {
    }

    /**
     * Return the GC line to use, either {@link #activityLine} or
     * {@link #pausesLine}.
     * 
     * @return the current GC line
     */
    protected GcLine currentGcLine() {
        // The choice is made anew on each call, so it follows isPauses() at the moment the lines
        // are created or a sample is recorded.
        return isPauses() ? pausesLine : activityLine;
    }

}
