/*
 * Describes one field by owning class, name and JVM-style signature, and uses the signature's
 * first character to read, write, skip, size or default the field's value. Values come either from
 * a DumpCache or from an agent stream. Object and array values are written as 4-byte ints, and an
 * absent reference defaults to -1. A pair of counters records how many accesses found a reference,
 * for getHitPercent. Equality and hashing use owner, name and signature only.
 */
package com.zendeno.core.dump;

import com.zendeno.agent.data.AgentInput;
import com.zendeno.core.io.cache.DumpCache;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class FieldInfo
{
    /**
     * Numeric type codes that signatureForType maps to signature letters. For example, TYPE_INT
     * (10) gives "I" and TYPE_REFERENCE (2) gives "L;".
     */
    public static final int TYPE_REFERENCE = 2;
    public static final int TYPE_BOOLEAN = 4;
    public static final int TYPE_CHAR = 5;
    public static final int TYPE_FLOAT = 6;
    public static final int TYPE_DOUBLE = 7;
    public static final int TYPE_BYTE = 8;
    public static final int TYPE_SHORT = 9;
    public static final int TYPE_INT = 10;
    public static final int TYPE_LONG = 11;
    private String name;
    private String signature;
    private final ClassDesc owner;
    private final int index;
    /**
     * True only for the field named referent in java.lang.ref.Reference; set by initReferentFlag.
     */
    private boolean referent;
    /**
     * Counters for getHitPercent, updated by recordAccess and zeroed by resetCounters.
     */
    private int accessCount;
    private int hitCount;

    public FieldInfo(ClassDesc definingClass, int index) {
        this.owner = definingClass;
        this.index = index;
    }

    /**
     * Reads the name and then the signature as modified UTF strings, the same pair that writeTo
     * writes.
     */
    public FieldInfo(ClassDesc definingClass, int index, DataInput dis)
            throws IOException {
        this.owner = definingClass;
        this.index = index;
        this.name = dis.readUTF();
        this.signature = dis.readUTF();
        initReferentFlag();
    }

    /**
     * An unknown type code leaves the signature null, and the value methods then cannot read its
     * first character.
     */
    public FieldInfo(ClassDesc definingClass, int index, String name, int type) {
        this.owner = definingClass;
        this.index = index;
        this.name = name;
        this.signature = signatureForType(type);
        initReferentFlag();
    }

    private void initReferentFlag() {
        // The owner is checked first, so a field with no owning class is never a referent.
        this.referent = ((this.owner != null)
                && (this.owner.getName().equals("java.lang.ref.Reference")) && (this.name
                .equals("referent")));
    }

    public String getName() {
        return this.name;
    }

    public String getSignature() {
        return this.signature;
    }

    public ClassDesc getOwner() {
        return this.owner;
    }

    public int getIndex() {
        return this.index;
    }

    public void resetCounters() {
        this.accessCount = 0;
        this.hitCount = 0;
    }

    public void recordAccess(boolean containsReference) {
        this.accessCount += 1;
        if (containsReference) {
            this.hitCount += 1;
        }
    }

    /**
     * Integer percentage, truncated: 1 hit in 3 accesses gives 33. No accesses gives 0 rather than
     * a division by zero.
     */
    public int getHitPercent() {
        return this.accessCount == 0 ? 0 : this.hitCount * 100 / this.accessCount;
    }

    /**
     * Reads the name, the signature, a type byte and an int. The byte fills in the signature only
     * when the signature is empty. The int is read and dropped so the stream stays aligned.
     */
    public void readFrom(AgentInput input)
            throws IOException {
        this.name = input.readUTF();
        this.signature = input.readUTF();
        byte simpleType = input.readByte();
        if ((this.signature == null) || (this.signature.length() == 0)) {
            this.signature = signatureForType(simpleType);
        }
        input.readInt();
        initReferentFlag();
    }

    /**
     * Writes only the name and signature. The reading constructor expects exactly this pair.
     */
    public void writeTo(DataOutput out)
            throws IOException {
        out.writeUTF(this.name);
        out.writeUTF(this.signature);
    }

    private String signatureForType(int type) {
        switch (type) {
            case 4:
                return "Z";
            case 8:
                return "B";
            case 5:
                return "C";
            case 7:
                return "D";
            case 6:
                return "F";
            case 10:
                return "I";
            case 11:
                return "J";
            case 9:
                return "S";
            case 2:
                return "L;";
        }
        return null;
    }

    public boolean isObjectType() {
        // An empty or null signature makes this throw, so the signature must be set first.
        char c = this.signature.charAt(0);
        return (c == 'L') || (c == '[');
    }

    /**
     * Object and array fields expect Long ids, the same boxed type as "J" fields. Any other first
     * character throws IOException.
     */
    public boolean matchesValue(Object value)
            throws IOException {
        switch (this.signature.charAt(0)) {
            case 'Z':
                return value instanceof Boolean;
            case 'C':
                return value instanceof Character;
            case 'F':
                return value instanceof Float;
            case 'D':
                return value instanceof Double;
            case 'B':
                return value instanceof Byte;
            case 'S':
                return value instanceof Short;
            case 'I':
                return value instanceof Integer;
            case 'J':
                return value instanceof Long;
            case 'L':
            case '[':
                return value instanceof Long;
        }
        throw new IOException("unknown data type " + this.signature.charAt(0));
    }

    public void writeValue(DataOutput out, Object value)
            throws IOException {
        // A missing value is written as the type's default, so the stream keeps one value per
        // field.
        if (value == null) {
            writeDefaultValue(out);
            return;
        }
        switch (this.signature.charAt(0)) {
            case 'Z':
                out.writeBoolean(((Boolean) value).booleanValue());
                break;
            case 'C':
                out.writeChar(((Character) value).charValue());
                break;
            case 'F':
                out.writeFloat(((Float) value).floatValue());
                break;
            case 'D':
                out.writeDouble(((Double) value).doubleValue());
                break;
            case 'B':
                out.writeByte(((Byte) value).intValue());
                break;
            case 'S':
                out.writeShort(((Short) value).shortValue());
                break;
            case 'I':
                out.writeInt(((Integer) value).intValue());
                break;
            case 'J':
                out.writeLong(((Long) value).longValue());
                break;
            case 'L':
            case '[':
                // Ids are narrowed to a 4-byte int, the same width used by writeDefaultValue's -1.
                out.writeInt(((Long) value).intValue());
                break;
            default:
                throw new IOException("unknown data type " + this.signature.charAt(0));
        }
    }

    /**
     * Reads the value from the cache. Object and array values use the cache's id reader, so their
     * width follows the cache's id size rather than a fixed 4.
     */
    public Object readValue(DumpCache cache)
            throws IOException {
        switch (this.signature.charAt(0)) {
            case 'Z':
                return Boolean.valueOf(cache.readBoolean());
            case 'C':
                return Character.valueOf(cache.readChar());
            case 'F':
                return Float.valueOf(cache.readFloat());
            case 'D':
                return Double.valueOf(cache.readDouble());
            case 'B':
                return Byte.valueOf(cache.readByte());
            case 'S':
                return Short.valueOf(cache.readShort());
            case 'I':
                return Integer.valueOf(cache.readInt());
            case 'J':
                return Long.valueOf(cache.readLong());
            case 'L':
            case '[':
                return cache.readId();
        }
        throw new IOException("unknown data type");
    }

    /**
     * Reads the value from the agent stream. References are read with the caller's refSize; the
     * ClassDump constructor passes 4.
     */
    public Object readAgentValue(AgentInput src, int refSize)
            throws IOException {
        switch (this.signature.charAt(0)) {
            case 'Z':
                return src.readBoolean();
            case 'C':
                return Character.valueOf(src.readChar());
            case 'F':
                return Float.valueOf(src.readFloat());
            case 'D':
                return src.readDouble();
            case 'B':
                return src.readByte();
            case 'S':
                return src.readShort();
            case 'I':
                return Integer.valueOf(src.readInt());
            case 'J':
                return Long.valueOf(src.readLong());
            case 'L':
            case '[':
                return src.readReference(refSize);
        }
        throw new IOException("unknown data type");
    }

    public void skipValue(DumpCache cache)
            throws IOException {
        // Skips the same number of bytes that readValue would consume from the cache.
        cache.skipBytes(getValueSize(cache.getIdSize()));
    }

    public boolean isReferent() {
        return this.referent;
    }

    /**
     * Byte width of one value: 1 for Z and B, 2 for C and S, 4 for F and I, 8 for J and D, and
     * idSize for references. Unlike the other type switches, an unknown type throws an unchecked
     * exception here.
     */
    public int getValueSize(int idSize) {
        switch (this.signature.charAt(0)) {
            case 'Z':
            case 'B':
                return 1;
            case 'C':
            case 'S':
                return 2;
            case 'F':
            case 'I':
                return 4;
            case 'J':
            case 'D':
                return 8;
            case 'L':
            case '[':
                return idSize;
        }
        throw new RuntimeException("unknown data type");
    }

    @Override
    public String toString() {
        return "Field{definingClass=" + this.owner + ", signature='" + this.signature + '\'' + ", name='" + this.name + '\'' + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        FieldInfo fieldInfo = (FieldInfo) o;
        if (this.owner != null ? !this.owner.equals(fieldInfo.owner) : fieldInfo.owner != null) {
            return false;
        }
        if (this.name != null ? !this.name.equals(fieldInfo.name) : fieldInfo.name != null) {
            return false;
        }
        if (this.signature != null ? !this.signature.equals(fieldInfo.signature) : fieldInfo.signature != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = this.name != null ? this.name.hashCode() : 0;
        result = 31 * result + (this.signature != null ? this.signature.hashCode() : 0);
        result = 31 * result + (this.owner != null ? this.owner.hashCode() : 0);
        return result;
    }

    /**
     * Writes a zero of the field's type. References get -1 as a 4-byte int, the marker that other
     * code treats as no reference.
     */
    public void writeDefaultValue(DataOutput out) throws IOException {
        switch (this.signature.charAt(0)) {
            case 'Z':
                out.writeBoolean(false);
                break;
            case 'C':
                out.writeChar(0);
                break;
            case 'F':
                out.writeFloat(0.0F);
                break;
            case 'D':
                out.writeDouble(0.0D);
                break;
            case 'B':
                out.writeByte(0);
                break;
            case 'S':
                out.writeShort(0);
                break;
            case 'I':
                out.writeInt(0);
                break;
            case 'J':
                out.writeLong(0L);
                break;
            case 'L':
            case '[':
                out.writeInt(-1);
                break;
            default:
                throw new IOException("unknown data type " + this.signature.charAt(0));
        }
    }
}
