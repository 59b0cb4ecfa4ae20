/*
 * CPU load chart with a single series, filled from the CPU-usage entry of a response's additional
 * telemetry and shown on a fixed 0 to 100 percent scale.
 */
package com.zendeno.core.monitor.charts;

import com.zendeno.core.comm.reply.ClassLoadResponse;
import com.zendeno.core.data.TelemetryType;
import com.zendeno.core.telemetry.ChartHost;
import com.zendeno.core.telemetry.Series;

import java.awt.Color;
import java.util.List;

public class CpuLoadChart extends BaseChart {
    public CpuLoadChart(ChartHost host) {
        super(host, StatisticsType.CPU_LOAD);
    }

    public Metric getDefaultSeries() {
        return LoadSeries.LOAD;
    }

    protected void initSeries() {
        addSeries(new Series(this, LoadSeries.LOAD));
    }

    protected void update(ClassLoadResponse response) {
        int[] timestamps = response.getTimes();
        List sampleFormat = response.getAdditionalTelemetryInfos();
        // Without additional telemetry descriptors, the message adds nothing to the chart.
        if (sampleFormat == null) return;

        int n = sampleFormat.size();

        // The descriptor list and getExtraValues are parallel, so the value array for descriptor i
        // sits at index i. Only the first CPU_USAGE descriptor is used; if none matches, nothing
        // is added.
        for (int i = 0; i < n; i++) {
            ClassLoadResponse.SampleEntry sampleEntry = (ClassLoadResponse.SampleEntry) sampleFormat.get(i);
            if (sampleEntry.getType() == TelemetryType.CPU_USAGE) {
                int[] values = (int[]) response.getExtraValues().get(i);
                getSeries(getDefaultSeries()).add(values, timestamps);
                break;
            }
        }
    }

    /**
     * The suffix is percent whatever maxValue is, matching the fixed maximum of 100 below.
     */
    public String unitSuffix(int maxValue) {
        return "%";
    }

    public int getMaxValue() {
        return 100;
    }

    private enum LoadSeries implements Metric {
        /**
         * This single metric serves both as the only series and as the default; its label doubles
         * as toString.
         */
        LOAD("CPU load", "load", new Color(0, 255, 0), Integer.valueOf(0));
        private String label;
        private String shortName;
        private Color color;
        private Integer code;

        private LoadSeries(String label, String shortName, Color color, Integer code) {
            this.label = label;
            this.shortName = shortName;
            this.color = color;
            this.code = code;
        }

        public String toString() {
            return label;
        }

        public Color getColor() {
            return color;
        }

        public String getLabel() {
            return label;
        }

        public String getKey() {
            return shortName;
        }

        public Integer getCode() {
            return code;
        }
    }
}
