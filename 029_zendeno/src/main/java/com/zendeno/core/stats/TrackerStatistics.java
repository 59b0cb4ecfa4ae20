/*
 * Charts a named tracker with one line per tracker name plus a total line. The full constructor
 * stores the names and value type before calling rebuildLines, because createLines iterates over
 * names. The context-only constructor leaves both fields null until read fills them from a stream.
 * write emits the value type, the name count and the names, then the base data. read consumes them
 * in the same order.
 */
package com.zendeno.core.stats;

import com.zendeno.agent.probe.structures.TelemetryType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.telemetry.ColorPalette;
import com.zendeno.core.telemetry.StatisticsContext;
import com.zendeno.core.telemetry.StatisticsLine;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Statistics model that is based on the various custom tracker modes.
 */
public class TrackerStatistics extends TrackerBase {

    /**
     * null until the full constructor runs or read fills it.
     */
    private String[] names;
    private ProbeValueType valueType;

    /**
     * Constructor.
     *
     * @param context a statistics context
     */
    public TrackerStatistics(StatisticsContext context) {
        // names and valueType stay null here, so read must run before any line is built.
        super(context);
    }

    /** {@inheritDoc} */
    @Override
    public ControlType getControlType() {
        return ControlType.CONTROL_OBJECTS;
    }

    /**
     * Constructor.
     *
     * @param context a statistics context
     * @param name probe name
     * @param names tracker names
     * @param valueType tracker value type
     */
    public TrackerStatistics(StatisticsContext context, String name, String[] names, ProbeValueType valueType) {
        super(context, name);
        this.names = names;
        this.valueType = valueType;

        // Runs after names is assigned, since createLines iterates over it.
        rebuildLines();
    }

    /** {@inheritDoc} */
    @Override
    public Line getCurrentLine() {
        return getLines().get(0).getLine();
    }

    /** {@inheritDoc} */
    @Override
    protected void createLines() {
        // Each name gets the palette color and index of its position. The total then takes the
        // next slot, e.g. three names use indexes 0, 1 and 2, and the total uses 3.
        for (int i = 0; i < names.length; i++) {
            addLine(new StatisticsLine(this, new NamedLine(names[i], ColorPalette.getColor(i), i)));
        }

        addTotalLine(new StatisticsLine(this,
                new NamedLine(CoreMessages.getString("total.line.label"), ColorPalette.getColor(names.length), names.length)));
    }

    /** {@inheritDoc} */
    @Override
    public TelemetryType getTrackerType() {
        // TIMES maps to MICROSECONDS and THROUGHPUT to PER_SECOND; any other value, including
        // null, falls through to PLAIN.
        if (valueType == ProbeValueType.TIMES) {
            return TelemetryType.MICROSECONDS;
        }

        if (valueType == ProbeValueType.THROUGHPUT) {
            return TelemetryType.PER_SECOND;
        }

        return TelemetryType.PLAIN;
    }

    /** {@inheritDoc} */
    @Override
    public void write(DataOutput out) throws IOException {
        // The value type is stored as its TrackingInfo integer code. read decodes it with the
        // matching TrackingInfo method.
        out.writeInt(TrackingInfo.getValueTypeIntValue(valueType));

        out.writeInt(names.length);
        for (String name : names) {
            out.writeUTF(name);
        }

        super.write(out);
    }

    /** {@inheritDoc} */
    @Override
    public boolean read(DataInput in, int version) throws IOException {
        valueType = TrackingInfo.getValueTypeFromIntValue(in.readInt());

        int length = in.readInt();

        // The array is sized from the count in the stream, so an empty list gives a zero-length
        // array.
        names = new String[length];
        for (int i = 0; i < length; i++) {
            names[i] = in.readUTF();
        }

        // The base data comes last, mirroring write, where super.write runs after the names.
        return super.read(in, version);
    }
}
