/*
 * Describes one field of a class by name and a JVM-style type signature, and uses the signature's
 * first character to read, write, size, check and skip that field's values in three formats:
 * DataOutput, a dump reader and agent event input. Reference fields travel as object ids: written
 * as an int, read as a heap id or an id of a given size, with -1 as the default. Name and
 * signature come from a constructor or from readFrom, and every value method needs the signature
 * set first. A sample and hit tally feeds a percentage, and a flag marks the referent field of
 * java.lang.ref.Reference.
 */
package com.zendeno.core.model;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.io.dump.DumpReader;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class FieldDescriptor {

    /**
     * These tag values match the cases in signatureForTag.
     */
    public static final int TYPE_OBJECT = 2;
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
    private final ClassInfo declaringClass;
    private final int index;

    /**
     * True only for the field named referent declared in java.lang.ref.Reference; recomputed
     * whenever the name is set.
     */
    private boolean referent;

    /**
     * Tallies read by getHitPercent and cleared by resetCounts.
     */
    private int sampleCount;
    private int hitCount;

    /**
     * Leaves name and signature null and referent false until readFrom fills them.
     */
    public FieldDescriptor(ClassInfo definingClass, int index) {
        declaringClass = definingClass;
        this.index = index;
    }

    public FieldDescriptor(ClassInfo declaringClass, int index, DataInput input) throws IOException {
        this.declaringClass = declaringClass;
        this.index = index;
        name = input.readUTF();
        signature = input.readUTF();
        updateReferentFlag();
    }

    /**
     * The type is one of the TYPE_ tags; an unknown tag leaves the signature null.
     */
    public FieldDescriptor(ClassInfo declaringClass, int index, String name, int type) {
        this.declaringClass = declaringClass;
        this.index = index;
        this.name = name;
        signature = signatureForTag(type);
        updateReferentFlag();
    }

    private void updateReferentFlag() {
        referent = declaringClass != null && declaringClass.getClassName().equals("java.lang.ref.Reference") && name.equals("referent");
    }

    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }

    public ClassInfo getDeclaringClass() {
        return declaringClass;
    }

    public int getIndex() {
        return index;
    }

    public void resetCounts() {
        sampleCount = 0;
        hitCount = 0;
    }

    public void recordSample(boolean hit) {
        ++sampleCount;
        if (hit) {
            ++hitCount;
        }
    }

    public int getHitPercent() {
        // Integer division rounds down, so 2 hits out of 3 samples gives 66; with no samples it
        // returns 0 instead of dividing by zero.
        return sampleCount == 0 ? 0 : hitCount * 100 / sampleCount;
    }

    /**
     * Reads name, signature, a type tag and an int that is discarded; the tag sets the signature
     * only when the one read is null or empty.
     */
    public void readFrom(AgentEvent input) throws IOException {
        name = input.readUTF();
        signature = input.readUTF();
        byte typeTag = input.readByte();
        if (signature == null || signature.length() == 0) {
            signature = signatureForTag(typeTag);
        }
        input.readInt();
        updateReferentFlag();
    }

    public void writeNameAndSignature(DataOutput output) throws IOException {
        output.writeUTF(name);
        output.writeUTF(signature);
    }

    /**
     * Maps a type tag to a signature; references get "L;" because only the first character is ever
     * inspected. Unknown tags give null.
     */
    private String signatureForTag(int type) {
        switch (type) {
            case 2:
                return "L;";
            case 4:
                return "Z";
            case 5:
                return "C";
            case 6:
                return "F";
            case 7:
                return "D";
            case 8:
                return "B";
            case 9:
                return "S";
            case 10:
                return "I";
            case 11:
                return "J";
            default:
                return null;
        }
    }

    public boolean isObjectType() {
        // Arrays count as object types here, as do class references.
        char type = signature.charAt(0);
        return type == 'L' || type == '[';
    }

    /**
     * References are expected as Long object ids, the same form writeValue unboxes; an
     * unrecognized first character throws.
     */
    public boolean isInstanceOfType(Object value) throws IOException {
        switch (signature.charAt(0)) {
            case 'Z':
                return value instanceof Boolean;
            case 'B':
                return value instanceof Byte;
            case 'C':
                return value instanceof Character;
            case 'S':
                return value instanceof Short;
            case 'I':
                return value instanceof Integer;
            case 'J':
                return value instanceof Long;
            case 'F':
                return value instanceof Float;
            case 'D':
                return value instanceof Double;
            case 'L':
            case '[':
                return value instanceof Long;
            default:
                throw new IOException("unknown data type " + signature.charAt(0));
        }
    }

    /**
     * A null value writes the type's default, which has the same width as a real value; primitives
     * are unboxed by cast, so a wrapper of the wrong type throws ClassCastException.
     */
    public void writeValue(DataOutput output, Object value) throws IOException {
        if (value == null) {
            writeDefaultValue(output);
            return;
        }

        switch (signature.charAt(0)) {
            case 'Z':
                output.writeBoolean((boolean) value);
                break;
            case 'B':
                output.writeByte(((Byte) value).intValue());
                break;
            case 'C':
                output.writeChar((int) (Character) value);
                break;
            case 'S':
                output.writeShort((int) (Short) value);
                break;
            case 'I':
                output.writeInt((int) (Integer) value);
                break;
            case 'J':
                output.writeLong((long) value);
                break;
            case 'F':
                output.writeFloat((float) value);
                break;
            case 'D':
                output.writeDouble((double) value);
                break;
            case 'L':
            case '[':
                // The long id is narrowed to an int, keeping its low 32 bits.
                output.writeInt((int) (long) value);
                break;
            default:
                throw new IOException("unknown data type " + signature.charAt(0));
        }
    }

    /**
     * Returns boxed values, with references as whatever the reader's heap id read yields; an
     * unknown type throws IOException.
     */
    public Object readValue(DumpReader reader) throws IOException {
        switch (signature.charAt(0)) {
            case 'Z':
                return reader.readBoolean();
            case 'B':
                return reader.readByte();
            case 'C':
                return reader.readChar();
            case 'S':
                return reader.readShort();
            case 'I':
                return reader.readInt();
            case 'J':
                return reader.readLong();
            case 'F':
                return reader.readFloat();
            case 'D':
                return reader.readDouble();
            case 'L':
            case '[':
                return reader.readHeapId();
            default:
                throw new IOException("unknown data type");
        }
    }

    /**
     * Like readValue but for agent input, with the object id width passed in as size.
     */
    public Object readValueWithSize(AgentEvent input, int size) throws IOException {
        switch (signature.charAt(0)) {
            case 'Z':
                return input.readBoolean();
            case 'B':
                return input.readByte();
            case 'C':
                return input.readChar();
            case 'S':
                return input.readShort();
            case 'I':
                return input.readInt();
            case 'J':
                return input.readLong();
            case 'F':
                return input.readFloat();
            case 'D':
                return input.readDouble();
            case 'L':
            case '[':
                return input.readObjectId(size);
            default:
                throw new IOException("unknown data type");
        }
    }

    /**
     * Skips exactly getValueSize bytes for the reader's id size, so a field can be passed over
     * without decoding it.
     */
    public void skipValue(DumpReader reader) throws IOException {
        int numberOfBytes = getValueSize(reader.getIdSize());
        reader.skipBytes(numberOfBytes);
    }

    public boolean isReferent() {
        return referent;
    }

    /**
     * Byte width of one value in a dump: for example a long takes 8 and a reference takes idSize.
     * Unlike the other methods, an unknown type throws an unchecked RuntimeException.
     */
    public int getValueSize(int idSize) {
        switch (signature.charAt(0)) {
            case 'Z':
                return 1;
            case 'B':
                return 1;
            case 'C':
                return 2;
            case 'S':
                return 2;
            case 'I':
                return 4;
            case 'J':
                return 8;
            case 'F':
                return 4;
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
        return "Field{" +
                "definingClass=" + declaringClass +
                ", signature='" + signature + '\'' +
                ", name='" + name + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // Identity is declaring class, name and signature; index, referent flag and counts are
        // ignored, and hashCode uses the same three fields.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FieldDescriptor that = (FieldDescriptor) o;

        if (declaringClass != null ? !declaringClass.equals(that.declaringClass) : that.declaringClass != null)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (signature != null ? !signature.equals(that.signature) : that.signature != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (signature != null ? signature.hashCode() : 0);
        result = 31 * result + (declaringClass != null ? declaringClass.hashCode() : 0);
        return result;
    }

    /**
     * Writes zero for primitives and -1 for references, with the same widths writeValue uses.
     */
    public void writeDefaultValue(DataOutput output) throws IOException {
        switch (signature.charAt(0)) {
            case 'Z':
                output.writeBoolean(false);
                break;
            case 'B':
                output.writeByte(0);
                break;
            case 'C':
                output.writeChar(0);
                break;
            case 'S':
                output.writeShort(0);
                break;
            case 'I':
                output.writeInt(0);
                break;
            case 'J':
                output.writeLong(0);
                break;
            case 'F':
                output.writeFloat(0);
                break;
            case 'D':
                output.writeDouble(0.0);
                break;
            case 'L':
            case '[':
                output.writeInt(-1);
                break;
            default:
                throw new IOException("unknown data type " + signature.charAt(0));
        }
    }
}
