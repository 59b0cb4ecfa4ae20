/*
 * Heap size chart with committed, free and used series plus a stored maximum. The maximum is saved
 * and loaded ahead of the series data. Incoming responses add nothing here, and unitSuffix and
 * scaleValue pick kB, MB or GB at thresholds of 1000 and 1000000.
 */
package com.zendeno.core.monitor.charts;

import com.zendeno.core.comm.reply.ClassLoadResponse;
import com.zendeno.core.telemetry.ChartHost;
import com.zendeno.core.telemetry.Series;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class HeapSizeChart extends BaseChart {
    /**
     * Stays -1 until set through setMaximum or read from data of version 14 or later.
     */
    private int maximum = -1;

    public HeapSizeChart(ChartHost host) {
        super(host, StatisticsType.HEAP_STATISTICS);
    }

    public int getMaximum() {
        return maximum;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    public Metric getDefaultSeries() {
        return SizeSeries.USED;
    }

    protected void initSeries() {
        addSeries(new Series(this, SizeSeries.TOTAL));
        addSeries(new Series(this, SizeSeries.FREE));
        addSeries(new Series(this, SizeSeries.USED));
    }

    protected void update(ClassLoadResponse response) {
    }

    /**
     * Example: a maxValue of 2500 gives MB, 999 gives kB and 1000000 gives GB.
     */
    public String unitSuffix(int maxValue) {
        if (maxValue >= 1000000) {
            return "GB";
        }
        if (maxValue >= 1000) {
            return "MB";
        }
        return "kB";
    }

    public int scaleValue(int valueKB, int maxValueKB) {
        int value = valueKB * maxValueKB;
        if (maxValueKB >= 1000000) {
            return value / 1000000;
        }
        if (maxValueKB >= 1000) {
            return value / 1000;
        }
        return value;
    }

    /**
     * Data before version 14 carries no maximum, so the field keeps its current value; otherwise
     * the int precedes the series data, matching write.
     */
    public boolean read(DataInput dataInput, int version) throws IOException {
        if (dataInput == null) return false;
        if (version >= 14) {
            maximum = dataInput.readInt();
        }
        return super.read(dataInput, version);
    }

    /**
     * The maximum is always written first, giving the layout that read expects for version 14 and
     * later.
     */
    public void write(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(maximum);
        super.write(dataOutput);
    }

    /**
     * TOTAL is labelled Committed size and keyed maximum; the codes run 1 to 3.
     */
    protected enum SizeSeries implements Metric {
        TOTAL("Committed size", "maximum", new Color(255, 0, 255), Integer.valueOf(1)),
        FREE("Free size", "free", new Color(0, 255, 0), Integer.valueOf(2)),
        USED("Used size", "used", new Color(0, 0, 255), Integer.valueOf(3));
        private String description;
        private String shortName;
        private Color color;
        private Integer code;

        private SizeSeries(String description, String shortName, Color color, Integer code) {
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
