/*
 * Garbage-collector activity chart with one percentage series on a fixed 0 to 100 scale; its own
 * update adds nothing, so responses leave its series unchanged unless a subclass overrides update,
 * as GroupedChart does.
 */
package com.zendeno.core.monitor.charts;

import com.zendeno.core.comm.reply.ClassLoadResponse;
import com.zendeno.core.telemetry.ChartHost;
import com.zendeno.core.telemetry.Series;

import java.awt.Color;

public class GcActivityChart extends BaseChart {
    public GcActivityChart(ChartHost host) {
        super(host, StatisticsType.GC_STATISTICS);
    }

    public Metric getDefaultSeries() {
        return ActivitySeries.ACTIVITY;
    }

    protected void initSeries() {
        addSeries(new Series(this, ActivitySeries.ACTIVITY));
    }

    public String unitSuffix(int maxValue) {
        return "%";
    }

    public int getMaxValue() {
        return 100;
    }

    /**
     * Left empty here; the per-collector charts that GroupedChart creates get their data from
     * GroupedChart.update instead.
     */
    protected void update(ClassLoadResponse response) {
    }

    /**
     * Protected so GroupedChart can address the activity series of itself and of its group charts.
     */
    protected enum ActivitySeries implements Metric {
        ACTIVITY("Garbage collector activity", "activity", new Color(0, 255, 0), Integer.valueOf(0));
        private String description;
        private String shortName;
        private Color color;
        private Integer code;

        private ActivitySeries(String description, String shortName, Color color, Integer code) {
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
