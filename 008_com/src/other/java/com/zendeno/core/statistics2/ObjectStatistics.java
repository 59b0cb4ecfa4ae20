/*
 * Object count metric with total, non-array and array series, the total being selected.
 * applyResult takes per-sample non-array and array counts from a telemetry response, builds the
 * total per index and feeds all three entries with the same sample times.
 */
package com.zendeno.core.statistics2;

import com.zendeno.core.comm.response.TelemetryResponse;
import com.zendeno.core.statistics.SeriesEntry;
import com.zendeno.core.statistics.SnapshotSource;

import java.awt.Color;

public class ObjectStatistics extends Metric {

    public ObjectStatistics(SnapshotSource host) {
        super(host, SnapshotSession.OBJECT_STATISTICS);
    }

    @Override
    public SeriesType getSeries() {
        return ObjectStatisticsType.TOTAL;
    }

    @Override
    protected void createSeries() {
        addSelected(new SeriesEntry(this, ObjectStatisticsType.TOTAL));
        addEntry(new SeriesEntry(this, ObjectStatisticsType.NON_ARRAYS));
        addEntry(new SeriesEntry(this, ObjectStatisticsType.ARRAYS));
    }

    @Override
    protected void applyResult(TelemetryResponse response) {
        int[] times = response.getTimes();
        int[] nonArrays = response.getNonArrayCounts();
        int[] arrays = response.getArrayCounts();
        // Cloning keeps the non-array array unchanged while the totals are summed into the copy;
        // the array counts must be at least as long. Example: 10 non-arrays and 4 arrays at one
        // index give a total of 14.
        int[] total = (int[]) nonArrays.clone();
        for (int i = 0; i < total.length; i++) {
            total[i] += arrays[i];
        }
        getEntry(ObjectStatisticsType.TOTAL).update(total, times);
        getEntry(ObjectStatisticsType.NON_ARRAYS).update(nonArrays, times);
        getEntry(ObjectStatisticsType.ARRAYS).update(arrays, times);
    }

    /**
     * Sort indexes 1 to 3 key the entries, and TOTAL is the one createSeries selects.
     */
    private enum ObjectStatisticsType implements SeriesType {
        TOTAL("Total number of objects", "total", new Color(255, 0, 0), 1),
        NON_ARRAYS("Non-arrays", "nonarrays", new Color(0, 255, 0), 2),
        ARRAYS("Arrays", "arrays", new Color(0, 0, 255), 3),
        ;

        private String description;
        private String key;
        private Color color;
        private Integer id;

        private ObjectStatisticsType(String description, String key, Color color, Integer id) {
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
