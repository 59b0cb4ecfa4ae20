/*
 * Throughput metric with freed and created series for recorded objects, freed being the one
 * getSeries returns. The created entry has a filter that passes for session 14 and later or for a
 * JVMPI host, and reading data older than version 14 removes that entry, so applyResult updates it
 * only while it still exists.
 */
package com.zendeno.core.statistics2;

import com.zendeno.core.comm.response.TelemetryResponse;
import com.zendeno.core.statistics.SeriesEntry;
import com.zendeno.core.statistics.SnapshotSource;

import java.awt.Color;
import java.io.DataInput;
import java.io.IOException;

public class ThroughputStatistics extends Metric {

    public ThroughputStatistics(SnapshotSource host) {
        super(host, SnapshotSession.RECORDED_THROUGHPUT);
    }

    @Override
    public SeriesType getSeries() {
        return ThroughputType.FREED;
    }

    @Override
    public boolean read(DataInput in, int jvmtiVersion) throws IOException {
        // The base read runs first with both entries present; the removal afterwards only affects
        // later use.
        boolean changed = super.read(in, jvmtiVersion);

        if (jvmtiVersion < 14) { // versions before 14 drop the 'created' series
            removeEntry(ThroughputType.CREATED);
        }

        return changed;
    }

    @Override
    protected void createSeries() {
        addEntry(new SeriesEntry(this, ThroughputType.FREED));
        SeriesEntry combined = new SeriesEntry(this, ThroughputType.CREATED);
        combined.setFilter(new SeriesEntry.Condition() {
            @Override
            public boolean test(int session) {
                // Example: session 13 fails unless the host is JVMPI, while 14 always passes.
                return session >= 14 || isJvmpi();
            }
        });

        addEntry(combined);
    }

    @Override
    protected void applyResult(TelemetryResponse response) {
        int[] times = response.getTimes();
        int[] freed = response.getFreedCounts();
        int[] created = response.getCreatedCounts();
        getEntry(ThroughputType.FREED).update(freed, times);
        SeriesEntry combined = getEntry(ThroughputType.CREATED);
        // Null after a pre-14 read removed the entry; then only the freed series gets the new
        // samples.
        if (combined != null) {
            combined.update(created, times);
        }
    }

    /**
     * Sort indexes 0 and 1 key freed and created.
     */
    private enum ThroughputType implements SeriesType {
        FREED("Recorded objects freed / second", "freed", new Color(0, 255, 0), 0),
        CREATED("Recorded objects created / second", "created", new Color(0, 0, 255), 1),
        ;

        private String description;
        private String key;
        private Color color;
        private Integer id;

        private ThroughputType(String description, String key, Color color, Integer id) {
            this.description = description;
            this.key = key;
            this.color = color;
            this.id = id;
        }

        public String toString() {
            return description;
        }

        @Override
        public Color getColor() {
            return color;
        }

        @Override
        public String getLabel() {
            return description;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public Integer getSortIndex() {
            return id;
        }

    }
}
