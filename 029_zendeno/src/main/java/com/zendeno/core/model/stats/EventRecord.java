package com.zendeno.core.model.stats;

import com.zendeno.agent.probe.structures.TelemetryGroup;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.comm.reply.ClassLoadResponse;
import com.zendeno.core.model.ColorSource;
import com.zendeno.core.monitor.charts.BaseChart;
import com.zendeno.core.monitor.charts.Metric;
import com.zendeno.core.monitor.charts.StatisticsType;
import com.zendeno.core.telemetry.ChartHost;
import com.zendeno.core.telemetry.Series;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A custom telemetry: one line per label, filled from the agent's additional telemetry columns
 * named "telemetry name TAB line label". The stream holds the name, the unit code, the scale, the
 * labels, from version 43 the last error per line, then the chart data.
 */
public class EventRecord extends BaseChart {

    private static final Color[] COLORS = {
        ColorSource.RUNNABLE_COLOR, ColorSource.BLOCKED_COLOR, ColorSource.WAITING_COLOR, ColorSource.NATIVE_COLOR,
        ColorSource.NET_IO_COLOR
    };

    public static EventRecord read(ChartHost host, DataInput in, int version) throws IOException {
        EventRecord record = new EventRecord(host);
        record.read(in, version);
        return record;
    }

    private String name;
    private Unit unit;
    private double scale;
    private List<String> labels;
    private final Map<String, ErrorSample> errors = new LinkedHashMap<String, ErrorSample>();

    public EventRecord(ChartHost host) {
        super(host, StatisticsType.CUSTOM_TELEMETRY);
    }

    @Override
    public Metric getDefaultSeries() {
        return null;
    }

    /**
     * BaseChart calls this before the labels are known; the lines are built once read has set them.
     */
    @Override
    protected void initSeries() {
        if (labels == null) {
            return;
        }
        for (int i = 0; i < labels.size(); i++) {
            addSeries(new Series(this, new Line(i, labels.get(i), COLORS[i % COLORS.length])));
        }
    }

    protected boolean isSkipped(Series series) {
        return false;
    }

    @Override
    protected void update(ClassLoadResponse response) {
        List<ClassLoadResponse.SampleEntry> entries = response.getAdditionalTelemetryInfos();
        if (entries == null || response.getExtraValues() == null) {
            return;
        }
        for (Series series : getSeriesMap().values()) {
            if (isSkipped(series)) {
                continue;
            }
            String lineName = name + '\t' + series.getLabel();
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).getName().equals(lineName)) {
                    int[] values = response.getExtraValues().get(i);
                    addValues(series, values, response.getTimes());
                    break;
                }
            }
        }
    }

    protected void addValues(Series series, int[] values, int[] times) {
        series.add(values, times);
    }

    public void write(DataOutput out) throws IOException {
        out.writeUTF(name);
        out.writeInt(TelemetryGroup.unitCode(unit));
        out.writeDouble(scale);
        out.writeInt(labels.size());
        for (String label : labels) {
            out.writeUTF(label);
        }
        out.writeInt(errors.size());
        for (Map.Entry<String, ErrorSample> entry : errors.entrySet()) {
            out.writeUTF(entry.getKey());
            entry.getValue().write(out);
        }
        super.write(out);
    }

    /**
     * The labels are read before the chart data, because BaseChart.read rebuilds the lines from
     * them.
     */
    public boolean read(DataInput in, int version) throws IOException {
        name = in.readUTF();
        unit = TelemetryGroup.unitFromCode(in.readInt());
        scale = in.readDouble();
        int count = in.readInt();
        labels = new ArrayList<String>(count);
        for (int i = 0; i < count; i++) {
            labels.add(in.readUTF());
        }
        errors.clear();
        if (version >= 43) {
            count = in.readInt();
            for (int i = 0; i < count; i++) {
                String label = in.readUTF();
                errors.put(label, ErrorSample.read(in));
            }
        }
        return super.read(in, version);
    }

    /**
     * The last error of a line: the telemetry status code and, if there is one, the stack trace.
     */
    static class ErrorSample {
        private final int status;
        private final String trace;

        ErrorSample(int status, String trace) {
            this.status = status;
            this.trace = trace;
        }

        static ErrorSample read(DataInput in) throws IOException {
            int status = in.readInt();
            return new ErrorSample(status, in.readBoolean() ? in.readUTF() : null);
        }

        void write(DataOutput out) throws IOException {
            out.writeInt(status);
            out.writeBoolean(trace != null);
            if (trace != null) {
                out.writeUTF(trace);
            }
        }
    }

    /**
     * One line of the telemetry, stored under its index.
     */
    static class Line implements Metric {
        private final Integer code;
        private final String label;
        private final Color color;

        Line(int code, String label, Color color) {
            this.code = Integer.valueOf(code);
            this.label = label;
            this.color = color;
        }

        public Integer getCode() {
            return code;
        }

        public Color getColor() {
            return color;
        }

        public String toString() {
            return label;
        }
    }
}
