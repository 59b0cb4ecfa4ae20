/*
 * Describes one field of a heap class by name, JVM-style signature, defining class and modifiers,
 * and reads, writes, sizes and type-checks field values by the first character of that signature.
 * A descriptor is built from a stream, from a name plus numeric type tag, or filled in later by
 * readFrom; tag-based input is mapped to a one-letter signature so every later switch sees the
 * same form. References are handled as Long values and occupy a caller-supplied reference size
 * when read or skipped, but a fixed 4-byte int when written. The referent flag marks the referent
 * field of java.lang.ref.Reference, and sample counters give a hit percentage that is not
 * persisted.
 */
package com.zendeno.core.calltree;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.core.analysis.io.DataReader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class FieldDescriptor {
    /**
     * Numeric type tags accepted by tagToSignature; each maps to one signature letter, and tags
     * not listed here produce a null signature.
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
    private final ClassData definingClass;
    private final int modifiers;

    /**
     * True only for a field named "referent" declared in java.lang.ref.Reference; recomputed
     * whenever name is set by a constructor or readFrom.
     */
    private boolean referent;

    /** sample stats only, not persisted */
    private int sampleCount;

    /** sample stats only, not persisted */
    private int hitCount;

    /**
     * Leaves name, signature and referent unset; readFrom supplies name and signature afterwards.
     */
    public FieldDescriptor(ClassData definingClass, int modifiers) {
        this.definingClass = definingClass;
        this.modifiers = modifiers;
    }

    public FieldDescriptor(ClassData definingClass, int modifiers, DataInput dataInput) throws IOException {
        this.definingClass = definingClass;
        this.modifiers = modifiers;
        name = dataInput.readUTF();
        signature = dataInput.readUTF();
        updateReferentFlag();
    }

    public FieldDescriptor(ClassData definingClass, int modifiers, String name, int dataTypeTag) {
        this.definingClass = definingClass;
        this.modifiers = modifiers;
        this.name = name;
        signature = tagToSignature(dataTypeTag);
        updateReferentFlag();
    }

    /**
     * Requires name to be set first, since name.equals is called when the defining class matches.
     */
    private void updateReferentFlag() {
        referent = definingClass != null && definingClass.getClassName().equals("java.lang.ref.Reference") &&
                name.equals("referent");
    }

    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }

    public ClassData getDefiningClass() {
        return definingClass;
    }

    public int getModifiers() {
        return modifiers;
    }

    public void resetCounts() {
        sampleCount = 0;
        hitCount = 0;
    }

    /**
     * Every call counts a sample; only calls with record true count a hit.
     */
    public void recordSample(boolean record) {
        sampleCount++;
        if (record) {
            hitCount++;
        }
    }

    public int getHitPercentage() {
        // Integer division truncates, so 2 hits in 3 samples gives 66, and no samples gives 0
        // instead of dividing by zero.
        return sampleCount == 0 ? 0 : hitCount*100/sampleCount;
    }

    /**
     * Stream layout is name, signature, a one-byte type tag, then a four-byte int that is read and
     * dropped so the stream stays aligned for the next field.
     */
    public void readFrom(AgentDataInput dataInput) throws IOException {
        name = dataInput.readUTF();
        signature = dataInput.readUTF();

        byte dataTypeTag = dataInput.readByte();

        /* fall back to the type tag when no signature was sent */
        if (signature == null || signature.length() == 0) {
            signature = tagToSignature(dataTypeTag);
        }

        dataInput.readInt();  // skipped

        updateReferentFlag();
    }

    /**
     * Writes only name and signature, matching the DataInput constructor; modifiers, referent and
     * counts are not written.
     */
    public void writeTo(DataOutput dataOutput) throws IOException {
        dataOutput.writeUTF(name);
        dataOutput.writeUTF(signature);
    }

    private String tagToSignature(int dataTypeTag) {
        switch (dataTypeTag) {
            case TYPE_OBJECT:
                /* still an object instance, but of unknown type */
                return "L;";

            case TYPE_BOOLEAN:
                return "Z";

            case TYPE_BYTE:
                return "B";

            case TYPE_SHORT:
                return "S";

            case TYPE_INT:
                return "I";

            case TYPE_LONG:
                return "J";

            case TYPE_FLOAT:
                return "F";

            case TYPE_DOUBLE:
                return "D";

            case TYPE_CHAR:
                return "C";
        }
        // Tags outside the listed constants, such as 0 or 3, give a null signature.
        return null;
    }

    public boolean isObjectType() {
        // Assumes a non-empty signature; references start with L and arrays with [.
        char firstLetter = signature.charAt(0);
        return firstLetter == 'L' || firstLetter == '[';
    }

    public boolean isInstanceOfType(Object value) throws IOException {
        switch (signature.charAt(0)) {
            case 'L':
            case '[':
                // References are represented as Long ids, so both reference and J signatures
                // expect a Long.
                return value instanceof Long;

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

            default:
                throw new IOException("unknown data type " + signature.charAt(0));
        }
    }

    public void writeValue(DataOutput dataOutput, Object value) throws IOException {
        // A null value is written as the type's default, keeping the output the same size as a
        // real value.
        if (value == null) {
            writeDefaultValue(dataOutput);
            return;
        }

        switch (signature.charAt(0)) {
            case 'L':
            case '[':
                // A reference Long is written as its low 32 bits, so every reference takes 4 bytes
                // here; id 5 is written as int 5.
                dataOutput.writeInt(((Long)value).intValue());
                break;

            case 'Z':
                dataOutput.writeBoolean((Boolean)value);
                break;

            case 'C':
                dataOutput.writeChar((Character)value);
                break;

            case 'F':
                dataOutput.writeFloat((Float)value);
                break;

            case 'D':
                dataOutput.writeDouble((Double)value);
                break;

            case 'B':
                dataOutput.writeByte((Byte)value);
                break;

            case 'S':
                dataOutput.writeShort((Short)value);
                break;

            case 'I':
                dataOutput.writeInt((Integer)value);
                break;

            case 'J':
                dataOutput.writeLong((Long)value);
                break;

            default:
                throw new IOException("unknown data type " + signature.charAt(0));
        }
    }

    /**
     * Reads one value of this field's type from a DataReader, boxing primitives; references use
     * the reader's own reference encoding.
     */
    public Object readValue(DataReader dataReader) throws IOException {

        switch (signature.charAt(0)) {
            case 'L':
            case '[':
                return dataReader.readReference();

            case 'Z':
                return dataReader.readBoolean();

            case 'C':
                return dataReader.readChar();

            case 'F':
                return dataReader.readFloat();

            case 'D':
                return dataReader.readDouble();

            case 'B':
                return dataReader.readByte();

            case 'S':
                return dataReader.readShort();

            case 'I':
                return dataReader.readInt();

            case 'J':
                return dataReader.readLong();

            default:
                throw new IOException("unknown data type");
        }
    }

    /**
     * Same mapping as readValue but from the agent stream, with the reference width given by the
     * caller.
     */
    public Object readAgentValue(AgentDataInput dataInput, int referenceSize) throws IOException {
        switch (signature.charAt(0)) {
            case 'L':
            case '[':
                return dataInput.readReference(referenceSize);

            case 'Z':
                return dataInput.readBoolean();

            case 'C':
                return dataInput.readChar();

            case 'F':
                return dataInput.readFloat();

            case 'D':
                return dataInput.readDouble();

            case 'B':
                return dataInput.readByte();

            case 'S':
                return dataInput.readShort();

            case 'I':
                return dataInput.readInt();

            case 'J':
                return dataInput.readLong();

            default:
                throw new IOException("unknown data type");
        }
    }

    public void skipValue(DataReader dataReader) throws IOException {
        // Advances past one value without decoding it, using the reader's reference size for
        // reference fields.
        dataReader.skipBytes(getValueSize(dataReader.getReferenceSize()));
    }

    public boolean isReferent() {
        return referent;
    }

    public int getValueSize(int referenceSize) {

        switch (signature.charAt(0)) {
            case 'L':
            case '[':
                return referenceSize;

            case 'Z':
            case 'B':
                return 1;

            case 'S':
            case 'C':
                return 2;

            case 'I':
            case 'F':
                return 4;

            case 'J':
            case 'D':
                return 8;
        }
        throw new RuntimeException("unknown data type");
    }

    @Override
    public String toString() {
        return "Field{" +
                "definingClass=" + definingClass +
                ", signature='" + signature + '\'' +
                ", name='" + name + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        FieldDescriptor that = (FieldDescriptor)o;

        // Equality uses defining class, name and signature; modifiers, the referent flag and the
        // sample counts are ignored, and hashCode uses the same three fields.
        if (definingClass != null ? !definingClass.equals(that.definingClass) : that.definingClass != null) {
            return false;
        }
        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }
        if (signature != null ? !signature.equals(that.signature) : that.signature != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        result = name != null ? name.hashCode() : 0;
        result = 31*result + (signature != null ? signature.hashCode() : 0);
        result = 31*result + (definingClass != null ? definingClass.hashCode() : 0);
        return result;
    }

    public void writeDefaultValue(DataOutput dataOutput) throws IOException {
        switch (signature.charAt(0)) {
            case 'L':
            case '[':
                // A missing reference is written as -1, while primitives use zero or false.
                dataOutput.writeInt(-1);
                break;

            case 'Z':
                dataOutput.writeBoolean(false);
                break;

            case 'C':
                dataOutput.writeChar(0);
                break;

            case 'F':
                dataOutput.writeFloat(0);
                break;

            case 'D':
                dataOutput.writeDouble(0);
                break;

            case 'B':
                dataOutput.writeByte(0);
                break;

            case 'S':
                dataOutput.writeShort(0);
                break;

            case 'I':
                dataOutput.writeInt(0);
                break;

            case 'J':
                dataOutput.writeLong(0L);
                break;

            default:
                throw new IOException("unknown data type " + signature.charAt(0));
        }
    }
}
