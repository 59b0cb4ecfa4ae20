/*
 * Holds a probe's tracking settings (a list of description strings, an object type and a value
 * type) and moves them through a DataOutput or DataInput stream. write emits the description
 * count, then each description as modified UTF-8, then the object type and value type as int codes
 * from 1 to 3 produced by the static mapping helpers. read consumes that same sequence in the same
 * order, so the two methods must stay in step. The helpers map between enum constants and codes in
 * both directions and throw IllegalArgumentException for anything unmapped.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class TrackingInfo {
    static final int OBJECT_TYPE_CONTROL_OBJECT_ID = 1;
    static final int OBJECT_TYPE_CONTROL_OBJECT_DESCRIPTION = 2;
    static final int OBJECT_TYPE_HOTSPOT = 3;
    static final int VALUE_TYPE_AVERAGE = 1;
    static final int VALUE_TYPE_COUNT = 2;
    static final int VALUE_TYPE_THROUGHPUT = 3;
    private String[] descriptions;
    /**
     * These defaults apply only to the no-argument constructor, which leaves descriptions null
     * until read or setDescriptions fills it; write on such an object throws NullPointerException
     * at descriptions.length.
     */
    private ProbeObjectType objectType = ProbeObjectType.HOTSPOT;
    private ProbeValueType valueType = ProbeValueType.COUNT;

    public TrackingInfo() {
    }

    /**
     * Each argument is checked for null before any field is set, so a failed call leaves nothing
     * half-assigned; the array reference is stored as given, not copied.
     */
    public TrackingInfo(String[] descriptions, ProbeObjectType objectType, ProbeValueType valueType) {
        if (descriptions == null) {
            throw new IllegalArgumentException("description is null");
        }
        if (objectType == null) {
            throw new IllegalArgumentException("objectType is null");
        }
        if (valueType == null) {
            throw new IllegalArgumentException("valueType is null");
        }
        this.descriptions = descriptions;
        this.objectType = objectType;
        this.valueType = valueType;
    }

    /**
     * Example: descriptions {"a","bc"}, HOTSPOT and COUNT are written as int 2, UTF "a", UTF "bc",
     * int 3, int 2, where writeUTF adds a two-byte length before each string.
     */
    public void write(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(this.descriptions.length);
        for (int i = 0; i < this.descriptions.length; ++i) {
            dataOutput.writeUTF(this.descriptions[i]);
        }
        dataOutput.writeInt(TrackingInfo.getObjectTypeIntValue(this.objectType));
        dataOutput.writeInt(TrackingInfo.getValueTypeIntValue(this.valueType));
    }

    /**
     * The count comes from the stream; a negative count makes the array allocation throw, and an
     * unknown type code throws after descriptions has already been replaced.
     */
    public void read(DataInput dataInput, int n) throws IOException {
        int n2 = dataInput.readInt();
        this.descriptions = new String[n2];
        for (int i = 0; i < n2; ++i) {
            this.descriptions[i] = dataInput.readUTF();
        }
        this.objectType = TrackingInfo.getObjectTypeFromIntValue(dataInput.readInt());
        this.valueType = TrackingInfo.getValueTypeFromIntValue(dataInput.readInt());
    }

    public String[] getDescriptions() {
        return this.descriptions;
    }

    public ProbeObjectType getObjectType() {
        return this.objectType;
    }

    public ProbeValueType getValueType() {
        return this.valueType;
    }

    public void setDescriptions(String[] stringArray) {
        this.descriptions = stringArray;
    }

    public void setObjectType(ProbeObjectType probeObjectType) {
        this.objectType = probeObjectType;
    }

    public void setValueType(ProbeValueType probeValueType) {
        this.valueType = probeValueType;
    }

    /**
     * A null descriptions array prints as "null"; otherwise Arrays.asList makes the contents
     * visible rather than the array identity.
     */
    public String toString() {
        return new StringBuffer().append("TrackingInfo{description=").append(this.descriptions == null ? null : Arrays.asList(this.descriptions)).append(", objectType=").append(this.objectType).append(", valueType=").append(this.valueType).append('}').toString();
    }

    /**
     * The getClass comparison means a subclass instance never equals a TrackingInfo, and
     * Arrays.equals compares contents, treating two null arrays as equal.
     */
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || this.getClass() != object.getClass()) {
            return false;
        }
        TrackingInfo trackingInfo = (TrackingInfo)object;
        if (!Arrays.equals(this.descriptions, trackingInfo.descriptions)) {
            return false;
        }
        if (this.objectType != null ? !this.objectType.equals(trackingInfo.objectType) : trackingInfo.objectType != null) {
            return false;
        }
        return !(this.valueType != null ? !this.valueType.equals(trackingInfo.valueType) : trackingInfo.valueType != null);
    }

    /**
     * Combines the same three fields that equals compares, hashing array contents so that equal
     * objects get equal hashes.
     */
    public int hashCode() {
        int n = this.descriptions != null ? Arrays.hashCode(this.descriptions) : 0;
        n = 31 * n + (this.objectType != null ? this.objectType.hashCode() : 0);
        n = 31 * n + (this.valueType != null ? this.valueType.hashCode() : 0);
        return n;
    }

    /**
     * Inverse of getValueTypeIntValue: 1 gives TIMES, 2 gives COUNT, 3 gives THROUGHPUT; any other
     * code throws.
     */
    public static ProbeValueType getValueTypeFromIntValue(int n) {
        switch (n) {
            case 1: {
                return ProbeValueType.TIMES;
            }
            case 2: {
                return ProbeValueType.COUNT;
            }
            case 3: {
                return ProbeValueType.THROUGHPUT;
            }
        }
        throw new IllegalArgumentException(new StringBuffer().append("unknown value type ").append(n).toString());
    }

    /**
     * Matches by identity; a null argument falls through every check and throws "unknown value
     * type null".
     */
    public static int getValueTypeIntValue(ProbeValueType probeValueType) {
        if (probeValueType == ProbeValueType.TIMES) {
            return 1;
        }
        if (probeValueType == ProbeValueType.COUNT) {
            return 2;
        }
        if (probeValueType == ProbeValueType.THROUGHPUT) {
            return 3;
        }
        throw new IllegalArgumentException(new StringBuffer().append("unknown value type ").append(probeValueType).toString());
    }

    /**
     * Inverse of getObjectTypeIntValue: 1 gives CONTROL_OBJECT_FROM_ID, 2 gives
     * CONTROL_OBJECT_FROM_DESCRIPTION, 3 gives HOTSPOT; anything else throws.
     */
    public static ProbeObjectType getObjectTypeFromIntValue(int n) {
        switch (n) {
            case 1: {
                return ProbeObjectType.CONTROL_OBJECT_FROM_ID;
            }
            case 2: {
                return ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION;
            }
            case 3: {
                return ProbeObjectType.HOTSPOT;
            }
        }
        throw new IllegalArgumentException(new StringBuffer().append("unknown object type ").append(n).toString());
    }

    /**
     * A null or unmapped object type throws instead of writing a code that read could not decode.
     */
    public static int getObjectTypeIntValue(ProbeObjectType probeObjectType) {
        if (probeObjectType == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION) {
            return 2;
        }
        if (probeObjectType == ProbeObjectType.CONTROL_OBJECT_FROM_ID) {
            return 1;
        }
        if (probeObjectType == ProbeObjectType.HOTSPOT) {
            return 3;
        }
        throw new IllegalArgumentException(new StringBuffer().append("unknown object type ").append(probeObjectType).toString());
    }
}
