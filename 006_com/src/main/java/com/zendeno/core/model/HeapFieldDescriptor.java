/*
 * Describes one field of a heap class, meaning its name, its JVM-style type signature and the
 * class that declares it, and reads, writes, skips or defaults that field's value by switching on
 * the signature's first character. The signature comes from a stream or from a numeric type code
 * that signatureFor maps to a one-letter signature. Reference values travel as object ids whose
 * width comes from the DataReader or DataWriter. A referent flag, recomputed whenever name or
 * signature is set, marks the referent field of java.lang.ref.Reference. Hit and sample counters
 * are kept per descriptor and cleared by reset.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class HeapFieldDescriptor implements Message {
    /**
     * Read once when the class loads from the system property of this name, so changing the
     * property later has no effect on isWeakReferent.
     */
    private static final boolean STRONG_FINALIZER_REF = Boolean.getBoolean("zendeno.strongFinalizerRef");

    /**
     * Numeric type codes that signatureFor turns into signatures; 2 maps to an object reference
     * and 4 to 11 to the primitive types.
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
    private HeapClassData definingClass;
    /**
     * Cached by updateReferentFlag, so each path that sets name or the defining class calls it
     * afterwards.
     */
    private boolean isReferent;
    private int samples;
    private int hits;

    public HeapFieldDescriptor(HeapClassData definingClass) {
        this.definingClass = definingClass;
    }

    /**
     * Reads two UTF strings, name then signature, which is the same order writeTo produces, so the
     * two round-trip.
     */
    public HeapFieldDescriptor(HeapClassData definingClass, DataInput input) throws IOException {
        this.definingClass = definingClass;
        name = input.readUTF();
        signature = input.readUTF();

        updateReferentFlag();
    }

    public HeapFieldDescriptor(HeapClassData definingClass, String name, int typeCode) {
        this.definingClass = definingClass;
        this.name = name;
        this.signature = signatureFor(typeCode);

        updateReferentFlag();
    }

    /**
     * True only when the defining class is exactly java.lang.ref.Reference and the field is named
     * referent; subclasses of Reference do not qualify by name.
     */
    private void updateReferentFlag() {
        isReferent = definingClass != null && definingClass.getClassName().equals("java.lang.ref.Reference")
                && name.equals("referent");
    }

    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }

    public HeapClassData getDefiningClass() {
        return definingClass;
    }

    public void reset() {
        samples = 0;
        hits = 0;
    }

    public void addSample(boolean hit) {
        ++samples;
        if (hit) ++hits;
    }

    /**
     * Integer percentage rounded down, and zero when nothing was sampled. For example, 2 hits out
     * of 3 samples gives 200 / 3 = 66.
     */
    public int getHitPercent() {
        return samples == 0 ? 0 : hits * 100 / samples;
    }

    public int getHits() {
        return hits;
    }

    @Override
    public void write(DataWriter output, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void read(DataReader input, int version) throws IOException {
        name = input.readUTF();
        signature = input.readUTF();
        byte typeCode = input.readByte();
        if (signature == null || signature.length() == 0) {
            signature = signatureFor(typeCode);
        }
        // The value is not kept, but reading it advances the stream past this record.
        input.readInt();
        updateReferentFlag();
    }

    public void writeTo(DataOutput output) throws IOException {
        output.writeUTF(name);
        output.writeUTF(signature);
    }

    /**
     * Maps a type code to a signature string. Object references get "L;", so charAt(0) is 'L' and
     * the reference branches elsewhere apply. Unknown codes yield null.
     */
    private String signatureFor(int typeCode) {
        switch (typeCode) {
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
            case TYPE_CHAR:
                return "C";
            case TYPE_FLOAT:
                return "F";
            case TYPE_DOUBLE:
                return "D";
            case TYPE_OBJECT:
                return "L;";
            default:
                return null; // invalid
        }
    }

    public boolean isObjectType() {
        char sig = signature.charAt(0);
        return (sig == 'L' || sig == '[');
    }

    /**
     * Checks a boxed value against the signature. Object and array fields expect a Long, because
     * their values are carried as object ids rather than objects.
     */
    public boolean matchesValue(Object value) throws IOException {
        switch (signature.charAt(0)) {
            case 'Z':
                return value instanceof Boolean;
            case 'B':
                return value instanceof Byte;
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
            case 'C':
                return value instanceof Character;
            default:
                throw new IOException("unknown data type " + signature.charAt(0));
        }
    }

    /**
     * A null value is written as the type's default, so a null never reaches the casts below. A
     * value whose box type does not match the signature fails with ClassCastException.
     */
    public void writeValue(DataWriter output, Object value) throws IOException {
        if (value == null) {
            writeDefaultValue(output);
            return;
        }
        switch (signature.charAt(0)) {
            case 'Z':
                output.writeBoolean(((Boolean)value).booleanValue());
                break;
            case 'B':
                // intValue is passed because writeByte takes an int and keeps only its low eight
                // bits.
                output.writeByte(((Byte)value).intValue());
                break;
            case 'S':
                output.writeShort(((Short)value).shortValue());
                break;
            case 'I':
                output.writeInt(((Integer)value).intValue());
                break;
            case 'J':
                output.writeLong(((Long)value).longValue());
                break;
            case 'F':
                output.writeFloat(((Float)value).floatValue());
                break;
            case 'D':
                output.writeDouble(((Double)value).doubleValue());
                break;
            case 'L':
            case '[':
                output.writeId(((Long)value).longValue());
                break;
            case 'C':
                output.writeChar(((Character)value).charValue());
                break;
            default:
                throw new IOException("unknown data type " + signature.charAt(0));
        }
    }

    /**
     * Returns the value boxed by autoboxing, with references read as ids of the reader's
     * configured width. This is the counterpart of writeValue.
     */
    public Object readValue(DataReader input) throws IOException {
        switch (signature.charAt(0)) {
            case 'Z':
                return input.readBoolean();
            case 'B':
                return input.readByte();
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
                return input.readId();
            case 'C':
                return input.readChar();
        }
        throw new IOException("unknown data type");
    }

    /**
     * Skips exactly the bytes readValue would consume. For example, an 'L' field with an id size
     * of 8 skips 8 bytes and a 'C' field skips 2.
     */
    public void skipValue(DataReader input) throws IOException {
        input.skipBytes(sizeOf(input.getIdSize()));
    }

    /**
     * The Reference.referent field counts as weak unless the zendeno.strongFinalizerRef property
     * was set and the owning object's class is java.lang.ref.Finalizer. In that case the referent
     * is treated as not weak.
     */
    public boolean isWeakReferent(HeapClassData classData) {
        return isReferent && !(STRONG_FINALIZER_REF && classData != null && "java.lang.ref.Finalizer".equals(classData.getClassName()));
    }

    /**
     * Byte width of a stored value. Primitives use their fixed Java sizes and references use the
     * caller-supplied refSize.
     */
    public int sizeOf(int refSize) {
        switch (signature.charAt(0)) {
            case 'Z':
            case 'B':
                return 1;
            case 'C':
            case 'S':
                return 2;
            case 'I':
            case 'F':
                return 4;
            case 'J':
            case 'D':
                return 8;
            case '[':
            case 'L':
                return refSize;
            default:
                throw new RuntimeException("unknown data type");
        }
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
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HeapFieldDescriptor that = (HeapFieldDescriptor) o;

        // Equality and hashCode both use definingClass, name and signature together, so two
        // descriptors with the same name in different classes are distinct keys.
        if (definingClass != null ? !definingClass.equals(that.definingClass) : that.definingClass != null)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (signature != null ? !signature.equals(that.signature) : that.signature != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (signature != null ? signature.hashCode() : 0);
        result = 31 * result + (definingClass != null ? definingClass.hashCode() : 0);
        return result;
    }

    /**
     * Writes zero or false for primitives and -1 as the id for references. writeValue falls back
     * to this when given null.
     */
    public void writeDefaultValue(DataWriter output) throws IOException {
        switch (signature.charAt(0)) {
            case 'Z':
                output.writeBoolean(false);
                break;
            case 'B':
                output.writeByte(0);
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
                output.writeDouble(0);
                break;
            case 'L':
            case '[':
                output.writeId(-1);
                break;
            case 'C':
                output.writeChar(0);
                break;
            default:
                throw new IOException("unknown data type " + signature.charAt(0));
        }
    }
}
