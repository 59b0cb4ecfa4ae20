/*
 * Chart of recorded objects freed and created per second, filled from each response's freed and
 * created count arrays. Both series are built in initSeries, and the created series carries a
 * version filter. After data older than version 14 is loaded, the created series is dropped, so
 * update tolerates its absence.
 */
package com.zendeno.core.monitor.charts;

import com.zendeno.core.comm.reply.ClassLoadResponse;
import com.zendeno.core.telemetry.ChartHost;
import com.zendeno.core.telemetry.Series;

import java.awt.Color;
import java.io.DataInput;
import java.io.IOException;

public class ObjectCountChart extends BaseChart {
    public ObjectCountChart(ChartHost host) {
        super(host, StatisticsType.RECORDED_THROUGHPUT);
    }

    public Metric getDefaultSeries() {
        return CountSeries.FREED;
    }

    public boolean read(DataInput dataInput, int version) throws IOException {
        // super.read rebuilds both series through refresh before loading, so the created series
        // can only be removed afterwards.
        boolean success = super.read(dataInput, version);
        if (version < 14)   // remove "recorded objects created" graph for old settings
            removeSeries(CountSeries.CREATED);
        return success;
    }

    protected void initSeries() {
        addSeries(new Series(this, CountSeries.FREED));
        Series createdSeries = new Series(this, CountSeries.CREATED);
        // The filter accepts version 14 and later outright, and older versions only while this
        // chart is active.
        createdSeries.setFilter(new Series.Filter() {
            public boolean accepts(int version) {
                return version >= 14 || ObjectCountChart.isEnabled(ObjectCountChart.this);
            }
        });
        addSeries(createdSeries);
    }

    /**
     * Reports whether the given chart is active; the filter calls it with the enclosing instance.
     */
    static boolean isEnabled(ObjectCountChart object) {
        return object.isActive();
    }

    protected void update(ClassLoadResponse response) {
        int[] timestamps = response.getTimes();
        int[] freed = response.getFreedCounts();
        int[] created = response.getCreatedCounts();

        getSeries(CountSeries.FREED).add(freed, timestamps);
        // read may have removed the created series, so it is looked up and checked for null before
        // adding.
        Series createSeg = getSeries(CountSeries.CREATED);
        if (createSeg != null)
            createSeg.add(created, timestamps);
    }

    private enum CountSeries implements Metric {
        /**
         * The codes are 0 and 1, and both labels double as toString.
         */
        FREED("Recorded objects freed / second", "freed", new Color(0, 255, 0), Integer.valueOf(0)),
        CREATED("Recorded objects created / second", "created", new Color(0, 0, 255), Integer.valueOf(1));
        private String description;
        private String shortName;
        private Color color;
        private Integer code;

        private CountSeries(String description, String shortName, Color color, Integer code) {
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
