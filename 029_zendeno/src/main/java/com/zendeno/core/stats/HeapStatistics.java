/*
 * Charts one memory pool as three lines: TOTAL, FREE and USED. createLines registers TOTAL as the
 * total line and the other two as plain lines. recordSample is empty, so these lines are filled by
 * callers such as MemoryStatistics, which records straight into lineFor of each pool. Each
 * instance also carries a seconds value. That value is serialized ahead of the base-class data, so
 * read and write must keep that order.
 */
package com.zendeno.core.stats;

import com.zendeno.agent.probe.structures.TelemetryType;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.telemetry.StatisticsContext;
import com.zendeno.core.telemetry.StatisticsLine;
import com.zendeno.core.data.SeriesWriter;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Heap pool diagram
 */
public class HeapStatistics extends Statistics {

    // This class is also used for single memory pools

    protected enum HeapLine implements Line {

        /**
         * Indexes 1 to 3 give the order TOTAL, FREE, USED; the key of TOTAL is "maximum", not
         * "total".
         */
        TOTAL(CoreMessages.getString("memory.pool.total"), "maximum", new Color(255, 0, 255), 1),
        FREE(CoreMessages.getString("memory.pool.free"), "free", new Color(0, 255, 0), 2),
        USED(CoreMessages.getString("memory.pool.used"), "used", new Color(0, 0, 255), 3);

        HeapLine(String label, String key, Color color, Integer index) {
            this.label = label;
            this.key = key;
            this.color = color;
            this.index = index;
        }

        private final String label;
        private final String key;
        private final Color color;
        private final Integer index;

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
     * -1 marks that no seconds value has been set. MemoryStatistics sets it by dividing a
     * timestamp by 1000 and truncating.
     */
    private int seconds = -1;

    public HeapStatistics(StatisticsContext context) {
        super(context, StatisticsKind.HEAP_STATISTICS);
    }

    /**
     * Returns the seconds associated with this heap statistics, or {@code -1}
     * if no seconds information is available.
     *
     * @return the seconds value associated with this heap statistics
     */
    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    /** {@inheritDoc} */
    @Override
    public Line getCurrentLine() {
        return HeapLine.USED;
    }

    /** {@inheritDoc} */
    @Override
    protected void createLines() {
        // TOTAL goes through addTotalLine, while FREE and USED go through addLine.
        addTotalLine(new StatisticsLine(this, HeapLine.TOTAL));
        addLine(new StatisticsLine(this, HeapLine.FREE));
        addLine(new StatisticsLine(this, HeapLine.USED));
    }

    /** {@inheritDoc} */
    @Override
    public TelemetryType getTrackerType() {
        return TelemetryType.PER_SECOND;
    }

    /** {@inheritDoc} */
    @Override
    public double getTimeScale() {
        return 1000.0;
    }

    /** {@inheritDoc} */
    @Override
    public boolean read(DataInput in, int version) throws IOException {
        // A null stream returns false before anything is read, so seconds keeps its current value.
        if (in == null) {
            return false;
        }

        // seconds is read before the base data because write emits it before super.write; changing
        // one order without the other misaligns the stream.
        this.seconds = in.readInt();
        return super.read(in, version);
    }

    /** {@inheritDoc} */
    @Override
    public void write(DataOutput out) throws IOException {
        // Mirror of read: seconds first, then the base-class data.
        out.writeInt(seconds);
        super.write(out);
    }

    /** {@inheritDoc} */
    @Override
    protected void recordSample(SeriesWriter series) {
    }
}
