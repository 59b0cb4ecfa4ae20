/*
 * Describes one telemetry graph: its type, graph index, name, unit, scale factor, two-character id
 * and display flags. Descriptors are built in code through the public constructors or read from a
 * stream, where readAll assigns graph indexes in arrival order. write always emits the newest
 * layout, while the stream constructor uses the version to decide which later fields are present
 * and which defaults to use. Units cross the stream as integer codes, converted by toUnitCode and
 * fromUnitCode, which throw on any unit they do not know.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.NameAliases;
import com.zendeno.api.agent.probe.Unit;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

public class TelemetryDescriptor {
    public static final int UNIT_PLAIN = 1;
    public static final int UNIT_PERCENT = 2;
    public static final int UNIT_BYTES = 3;
    public static final int UNIT_MICROS = 4;
    public static final int UNIT_PER_SECOND = 5;
    public static final int UNIT_NANOS = 6;
    public static final int UNIT_MILLIS = 7;

    public static final int MODE_NONE = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 3;
    public static final int MODE_FOUR = 4;
    public static final int MODE_FIVE = 5;

    /** The agent's names for the types (modes) above. */
    public static final int TYPE_GROUP_START = MODE_NONE;
    public static final int TYPE_CUSTOM = MODE_ONE;
    public static final int TYPE_OPEN_CONTROL_OBJECT = MODE_TWO;
    public static final int TYPE_COUNT = MODE_THREE;
    public static final int TYPE_THROUGHPUT = MODE_FOUR;
    public static final int TYPE_AVERAGE_DURATION = MODE_FIVE;

    private final int type;
    private final int index;
    private final String name;
    private final TelemetryType unit;
    private final float factor;
    private final String id;
    private final boolean cumulative;
    private final int decimals;
    private final boolean stacked;
    private final boolean histogram;

    /**
     * Reads a count, then that many descriptors; only those whose type is not MODE_NONE take the
     * next graph index. For types 3, 0, 4 the indexes are 0, -1, 1, and the return value, the
     * number of graphs, is 2.
     */
    public static int readAll(List<TelemetryDescriptor> list, DataInput input, int version) throws IOException {
        int telemetryCount = input.readInt();

        int graphIndex = 0;
        for (int i = 0; i < telemetryCount; i++) {
            TelemetryDescriptor descriptor = new TelemetryDescriptor(input, graphIndex, version);
            if (descriptor.getIndex() >= 0) {
                graphIndex++;
            }
            list.add(descriptor);
        }

        return graphIndex;
    }

    /**
     * Zero decimals, and neither stacked nor histogram.
     */
    public TelemetryDescriptor(int type, int index, String name, TelemetryType unit, float factor, String id, boolean cumulative) {
        this(type, index, name, unit, 0, factor, id, cumulative, false, false);
    }

    /**
     * Descriptor with a unit of the probe API, no id and not cumulative.
     */
    public TelemetryDescriptor(int type, int telemetryId, String name, Unit unit, float factor) {
        // A probe API unit goes through its wire code to the matching telemetry type, so units
        // other than plain, percent, bytes and microseconds throw.
        this(type, telemetryId, name, fromUnitCode(toUnitCode(unit)), factor, "", false);
    }

    /**
     * Factor fixed at 1.0 and not stacked.
     */
    public TelemetryDescriptor(int type, int index, String name, TelemetryType unit, int decimals, String id, boolean cumulative, boolean histogram) {
        this(type, index, name, unit, decimals, 1.0f, id, cumulative, false, histogram);
    }

    /**
     * Type 0 is MODE_NONE with index -1, so this descriptor takes no graph index; its unit is
     * plain.
     */
    public TelemetryDescriptor(String name, boolean stacked, String id, boolean cumulative, boolean histogram) {
        this(0, -1, name, TelemetryType.PLAIN, 0, 1.0f, id, cumulative, stacked, histogram);
    }

    private TelemetryDescriptor(int type, int index, String name, TelemetryType unit, int decimals, float factor, String id, boolean cumulative, boolean stacked, boolean histogram) {
        // The id must be empty or exactly two characters; a null id fails here with
        // NullPointerException.
        if (id.length() != 0 && id.length() != 2) {
            throw new IllegalArgumentException("id must have length 0 or 2");
        }

        this.type = type;
        this.index = index;
        this.name = name;
        this.decimals = decimals;
        this.unit = unit;
        this.factor = factor;
        this.id = id;
        this.cumulative = cumulative;
        this.stacked = stacked;
        this.histogram = histogram;
    }

    private TelemetryDescriptor(DataInput input, int index, int version) throws IOException {
        type = input.readInt();
        // Names pass through the alias resolver on read only; write stores them unchanged.
        this.name = NameAliases.resolveAlias(input.readUTF());
        unit = fromUnitCode(input.readInt());
        factor = input.readFloat();
        // Streams older than version 35 carry no id or flags, so these default to empty and false.
        if (version >= 35) {
            id = input.readUTF();
            cumulative = input.readBoolean();
            stacked = input.readBoolean();
        } else {
            id = "";
            cumulative = false;
            stacked = false;
        }
        if (version >= 66) {
            histogram = input.readBoolean();
        } else {
            histogram = false;
        }
        // Without a stored decimal count, percent graphs get 2 decimals and all others get 0.
        if (version >= 58) {
            decimals = input.readInt();
        } else if (unit == TelemetryType.PERCENT) {
            decimals = 2;
        } else {
            decimals = 0;
        }
        // The index is not stored in the stream; the caller supplies it, and MODE_NONE descriptors
        // always get -1.
        this.index = type == MODE_NONE ? -1 : index;
    }

    /**
     * Reads one descriptor written by write, with index 0 (-1 for MODE_NONE).
     */
    public static TelemetryDescriptor read(DataInput input, int version) throws IOException {
        return new TelemetryDescriptor(input, 0, version);
    }

    public String getName() {
        return name;
    }

    public TelemetryType getUnit() {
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

    public boolean isCumulative() {
        return cumulative;
    }

    public boolean isStacked() {
        return stacked;
    }

    public boolean isHistogram() {
        return histogram;
    }

    @Override
    public String toString() {
        return "TelemetryDescriptor{" +
            "type=" + type +
            ", index=" + index +
            ", name='" + name + '\'' +
            ", unit=" + unit +
            ", factor=" + factor +
            ", stacked=" + stacked +
            ", histogram=" + histogram +
            ", id='" + id + '\'' +
            '}';
    }

    /**
     * Emits every field in the order the stream constructor reads them at version 66 and above;
     * the index is not written.
     */
    public void write(DataOutput output) throws IOException {
        output.writeInt(type);
        output.writeUTF(name);
        output.writeInt(toUnitCode(unit));
        output.writeFloat(factor);
        output.writeUTF(id);
        output.writeBoolean(cumulative);
        output.writeBoolean(stacked);
        output.writeBoolean(histogram);
        output.writeInt(decimals);
    }

    public int getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Same value as getIndex.
     */
    public int getTelemetryId() {
        return index;
    }

    /**
     * Identity checks suffice because TelemetryType's private constructor limits it to its
     * constants; an unknown or null unit throws RuntimeException.
     */
    public static int toUnitCode(TelemetryType unit) {
        if (unit == TelemetryType.PLAIN) {
            return UNIT_PLAIN;
        }
        if (unit == TelemetryType.PERCENT) {
            return UNIT_PERCENT;
        }
        if (unit == TelemetryType.BYTES) {
            return UNIT_BYTES;
        }
        if (unit == TelemetryType.NANOSECONDS) {
            return UNIT_NANOS;
        }
        if (unit == TelemetryType.MICROSECONDS) {
            return UNIT_MICROS;
        }
        if (unit == TelemetryType.MILLISECONDS) {
            return UNIT_MILLIS;
        }
        if (unit == TelemetryType.PER_SECOND) {
            return UNIT_PER_SECOND;
        }
        throw new RuntimeException("unknown unit " + unit);
    }

    /**
     * Wire code of a probe API unit; the codes are those of the telemetry types of the same name.
     */
    public static int toUnitCode(Unit unit) {
        if (unit == Unit.PLAIN) {
            return UNIT_PLAIN;
        }
        if (unit == Unit.PERCENT) {
            return UNIT_PERCENT;
        }
        if (unit == Unit.BYTES) {
            return UNIT_BYTES;
        }
        if (unit == Unit.MICROSECONDS) {
            return UNIT_MICROS;
        }
        throw new RuntimeException("unknown unit " + unit);
    }

    /**
     * Inverse of toUnitCode; any other code, e.g. 0 or 8, throws, so reading a stream that holds
     * such a code fails.
     */
    public static TelemetryType fromUnitCode(int unit) {
        if (unit == UNIT_PLAIN) {
            return TelemetryType.PLAIN;
        }
        if (unit == UNIT_PERCENT) {
            return TelemetryType.PERCENT;
        }
        if (unit == UNIT_BYTES) {
            return TelemetryType.BYTES;
        }
        if (unit == UNIT_NANOS) {
            return TelemetryType.NANOSECONDS;
        }
        if (unit == UNIT_MICROS) {
            return TelemetryType.MICROSECONDS;
        }
        if (unit == UNIT_MILLIS) {
            return TelemetryType.MILLISECONDS;
        }
        if (unit == UNIT_PER_SECOND) {
            return TelemetryType.PER_SECOND;
        }
        throw new RuntimeException("unknown unit " + unit);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TelemetryDescriptor that = (TelemetryDescriptor) o;

        // Float.compare treats 0.0 and -0.0 as different and NaN as equal to itself.
        if (Float.compare(that.factor, factor) != 0) return false;
        if (type != that.type) return false;
        // Index, id, decimals and the flags are not compared.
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
        // +0.0 hashes as 0; any other factor contributes its raw bits.
        result = 31 * result + (factor != +0.0f ? Float.floatToIntBits(factor) : 0);
        return result;
    }

}
