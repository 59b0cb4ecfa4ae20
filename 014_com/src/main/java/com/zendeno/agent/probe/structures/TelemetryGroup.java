/*
 * Describes one telemetry line: its kind, display name, unit, scale factor, two-character id,
 * primary and stacked flags, decimal places and an index. Descriptors are built directly or read
 * from a binary stream whose layout depends on a version number; older streams get default values
 * for the fields they lack. write always emits the full current layout. readAll assigns
 * consecutive indices while reading, and descriptors of kind KIND_NONE get -1. unitCode and
 * unitFromCode translate between Unit constants and the integer codes used on the stream.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.api.agent.probe.Unit;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

public class TelemetryGroup {
    /**
     * These are integer unit codes written to and read from the stream; unitCode and unitFromCode
     * map them to Unit constants.
     */
    public static final int UNIT_PLAIN = 1;
    public static final int UNIT_PERCENT = 2;
    public static final int UNIT_BYTES = 3;
    public static final int UNIT_MICROSECONDS = 4;
    public static final int UNIT_PER_SECOND = 5;
    public static final int UNIT_NANOSECONDS = 6;
    public static final int UNIT_MILLISECONDS = 7;

    /**
     * KIND_NONE marks a descriptor that takes no index slot; its index is forced to -1.
     */
    public static final int KIND_NONE = 0;
    public static final int KIND_FIRST = 1;
    public static final int KIND_SECOND = 2;
    public static final int KIND_THIRD = 3;
    public static final int KIND_FOURTH = 4;
    public static final int KIND_FIFTH = 5;

    private final int type;
    private final String name;
    private final Unit unit;
    /**
     * Directly constructed descriptors always get a factor of 1; only descriptors read from a
     * stream can carry another value.
     */
    private final float factor;

    private final String id;
    private final boolean primary;
    private final int decimals;
    private final boolean stacked;

    private final int index;


    // Reads all descriptors and returns how many of them were assigned an index
    public static int readAll(List<TelemetryGroup> groups, DataInput in, int version) throws IOException {
        // The stream starts with a count, followed by that many descriptors. The running index
        // grows only when a descriptor keeps it. For example, kinds [1,0,2] receive indices 0, -1
        // and 1, and the method returns 2.
        int n = in.readInt();
        int index = 0;
        for (int i = 0; i < n; i++) {
            TelemetryGroup info = new TelemetryGroup(in, index, version);
            if (info.getIndex() >= 0) index++;
            groups.add(info);
        }
        return index;
    }

    public TelemetryGroup(int type, int index, String name, Unit unit, int decimals, String id, boolean primary) {
        this(type, index, name, unit, decimals, id, primary, false);
    }

    /**
     * This constructor builds a descriptor with no kind and no index, in plain units with 0
     * decimals, and lets the caller choose the stacked flag.
     */
    public TelemetryGroup(String name, boolean stacked, String id, boolean primary) {
        this(KIND_NONE, -1, name, Unit.PLAIN, 0, id, primary, stacked);
    }

    private TelemetryGroup(int type, int index, String name, Unit unit, int decimals, String id, boolean primary, boolean stacked) {
        // Only these in-memory constructors check the id length; the stream constructor accepts
        // whatever id it reads.
        if (id.length() != 0 && id.length() != 2) throw new IllegalArgumentException("id must have length 0 or 2");
        this.type = type;
        this.index = index;
        this.name = name;
        this.decimals = decimals;
        this.unit = unit;
        this.factor = 1;
        this.id = id;
        this.primary = primary;
        this.stacked = stacked;
    }

    /**
     * Fields are read in the same order that write emits them. id, primary and stacked exist only
     * from version 35 on, and decimals only from version 58 on; older streams get empty or false
     * values instead.
     */
    private TelemetryGroup(DataInput in, int index, int version) throws IOException {
        type = in.readInt();
        name = in.readUTF();
        unit = unitFromCode(in.readInt());
        factor = in.readFloat();
        if (version >= 35) {
            id = in.readUTF();
            primary = in.readBoolean();
            stacked = in.readBoolean();
        } else {
            id = "";
            primary = false;
            stacked = false;
        }
        if (version >= 58) {
            decimals = in.readInt();
        } else {
            // Before version 58, decimals are inferred from the unit: percent values get 2 places
            // and everything else gets 0.
            if (unit == Unit.PERCENT) {
                decimals = 2;
            } else {
                decimals = 0;
            }
        }

        // The index passed in by readAll is discarded for KIND_NONE, which is why readAll does not
        // advance its counter for these descriptors.
        this.index = (type == KIND_NONE) ? -1 : index;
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

    public String getId() {
        return id;
    }

    public int getDecimals() {
        return decimals;
    }

    public boolean isPrimary() {
        return primary;
    }

    public boolean isStacked() {
        return stacked;
    }

    public String toString() {
        return "TelemetryDescriptor{" +
               "type=" + type +
               ", index=" + index +
               ", name='" + name + '\'' +
               ", unit=" + unit +
               ", factor=" + factor +
               ", stacked=" + stacked +
               ", id='" + id + '\'' +
               '}';
    }

    /**
     * Every field is written in the newest layout, so a reader must pass a version of at least 58
     * to consume it. The index is not written; readAll rebuilds it from read order.
     */
    public void write(DataOutput out) throws IOException {
        out.writeInt(type);
        out.writeUTF(name);
        out.writeInt(unitCode(unit));
        out.writeFloat(factor);
        out.writeUTF(id);
        out.writeBoolean(primary);
        out.writeBoolean(stacked);
        out.writeInt(decimals);
    }

    public int getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    /**
     * An unmapped Unit throws a RuntimeException instead of producing a code; unitFromCode fails
     * the same way on an unknown integer.
     */
    public static int unitCode(Unit unit) {
        if (unit == Unit.PLAIN) return UNIT_PLAIN;
        if (unit == Unit.PERCENT) return UNIT_PERCENT;
        if (unit == Unit.BYTES) return UNIT_BYTES;
        if (unit == Unit.NANOSECONDS) return UNIT_NANOSECONDS;
        if (unit == Unit.MICROSECONDS) return UNIT_MICROSECONDS;
        if (unit == Unit.MILLISECONDS) return UNIT_MILLISECONDS;
        if (unit == Unit.PER_SECOND) return UNIT_PER_SECOND;
        throw new RuntimeException("unknown unit " + unit);
    }

    public static Unit unitFromCode(int unit) {
        if (unit == UNIT_PLAIN) return Unit.PLAIN;
        if (unit == UNIT_PERCENT) return Unit.PERCENT;
        if (unit == UNIT_BYTES) return Unit.BYTES;
        if (unit == UNIT_NANOSECONDS) return Unit.NANOSECONDS;
        if (unit == UNIT_MICROSECONDS) return Unit.MICROSECONDS;
        if (unit == UNIT_MILLISECONDS) return Unit.MILLISECONDS;
        if (unit == UNIT_PER_SECOND) return Unit.PER_SECOND;
        throw new RuntimeException("unknown unit " + unit);
    }


    /**
     * Equality looks only at factor, type, name and unit; id, flags, decimals and index are not
     * compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TelemetryGroup that = (TelemetryGroup)o;

        if (Float.compare(that.factor, factor) != 0) return false;
        if (type != that.type) return false;
        if (!name.equals(that.name)) return false;
        if (!unit.equals(that.unit)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = type;
        result = 31 * result + index;
        result = 31 * result + name.hashCode();
        result = 31 * result + unit.hashCode();
        // -0.0f compares equal to +0.0f, so both zeros add 0 to the hash; any other factor adds
        // its raw int bits.
        result = 31 * result + (factor != +0.0f ? Float.floatToIntBits(factor) : 0);
        return result;
    }
}
