/*
 * Describes one telemetry entry by type code, name, unit and scale factor, and writes or reads it
 * as an int type, a UTF name, an int unit id and a float, in that order. telemetryId is passed to
 * the constructor but never written, so a descriptor produced by read keeps id 0.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.api.agent.probe.Unit;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TelemetryDescriptor {

    public static final int KIND_PRIMARY = 1;
    public static final int KIND_SECONDARY = 2;
    public static final int KIND_TERTIARY = 3;
    public static final int KIND_QUATERNARY = 4;

    /**
     * Type codes stored in the stream; TYPE_GROUP_START is the code startTelemetryGroup in
     * MetaDataImpl uses for a group heading.
     */
    public static final int TYPE_GROUP_START = 0;
    public static final int TYPE_CUSTOM = 1;
    public static final int TYPE_OPEN_CONTROL_OBJECT = 2;
    public static final int TYPE_COUNT = 3;
    public static final int TYPE_THROUGHPUT = 4;
    public static final int TYPE_AVERAGE_DURATION = 5;

    private String name;
    private Unit unit;
    private float factor;
    private int type;
    /**
     * Set only by the public constructor; read goes through the private constructor and leaves it
     * at 0.
     */
    protected transient int telemetryId;

    public TelemetryDescriptor(int type, int telemetryId, String name, Unit unit, float factor) {
        this.type = type;
        this.telemetryId = telemetryId;
        this.name = name;
        this.unit = unit;
        this.factor = factor;
    }

    private TelemetryDescriptor() {
    }

    public String getName() {
        return name;
    }

    public Unit getUnit() {
        return unit;
    }

    public float getFactor() {
        return factor;
    }

    public String toString() {
        return "TelemetryDescriptor{" +
            "type=" + type +
            ", name='" + name + '\'' +
            ", unit=" + unit +
            ", factor=" + factor +
            '}';
    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(type);
        out.writeUTF(name);
        out.writeInt(unitToId(unit));
        out.writeFloat(factor);
    }

    /**
     * Reads fields in the order write emits them; an unknown unit id throws RuntimeException from
     * unitFromId.
     */
    public static TelemetryDescriptor read(DataInput in, int version) throws IOException {
        TelemetryDescriptor descriptor = new TelemetryDescriptor();
        descriptor.type = in.readInt();
        descriptor.name = in.readUTF();
        descriptor.unit = unitFromId(in.readInt());
        descriptor.factor = in.readFloat();
        return descriptor;
    }

    public int getType() {
        return type;
    }

    public int getTelemetryId() {
        return telemetryId;
    }

    /**
     * Fixed wire ids 1 to 4, for example BYTES gives 3; any other unit, null included, throws
     * RuntimeException.
     */
    public static int unitToId(Unit unit) {
        if (unit == Unit.PLAIN) {
            return 1;
        } else if (unit == Unit.PERCENT) {
            return 2;
        } else if (unit == Unit.BYTES) {
            return 3;
        } else if (unit == Unit.MICROSECONDS) {
            return 4;
        } else {
            throw new RuntimeException("unknown unit " + unit);
        }
    }

    /**
     * Inverse of unitToId, so ids written by write map back to the same Unit; 0 or 5 throw
     * RuntimeException.
     */
    public static Unit unitFromId(int id) {
        if (id == 1) {
            return Unit.PLAIN;
        } else if (id == 2) {
            return Unit.PERCENT;
        } else if (id == 3) {
            return Unit.BYTES;
        } else if (id == 4) {
            return Unit.MICROSECONDS;
        } else {
            throw new RuntimeException("unknown unit " + id);
        }
    }

    /**
     * name and unit are dereferenced directly, so both must be non-null here.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TelemetryDescriptor that = (TelemetryDescriptor) o;

        if (Float.compare(that.factor, factor) != 0) return false;
        if (type != that.type) return false;
        if (!name.equals(that.name)) return false;
        if (!unit.equals(that.unit)) return false;

        return true;
    }

    public int hashCode() {
        int result = type;
        result = 31 * result + telemetryId;
        result = 31 * result + name.hashCode();
        result = 31 * result + unit.hashCode();
        // The ternary gives 0 for both +0.0f and -0.0f, because -0.0f != +0.0f is false; other
        // factors hash by their int bits, for example 1.0f gives 0x3f800000.
        result = 31 * result + (factor != +0.0f ? Float.floatToIntBits(factor) : 0);
        return result;
    }
}
