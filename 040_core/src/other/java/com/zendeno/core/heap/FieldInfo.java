package com.zendeno.core.heap;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandWriter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A static or instance field of a class of the heap, described by its JVM type signature. The
 * first character of the signature decides the type and the size of the values, so the value
 * methods need a signature. The null counts are gathered by the null fields inspection.
 */
public class FieldInfo {
    private final ClassInfo declaringClass;
    private String name;
    private String signature;
    private int nullCount;
    private int sampleCount;

    public FieldInfo(ClassInfo declaringClass) {
        this.declaringClass = declaringClass;
    }

    /**
     * Reads name and signature as writeTo wrote them.
     */
    public FieldInfo(ClassInfo declaringClass, DataInput in) throws IOException {
        this.declaringClass = declaringClass;
        this.name = in.readUTF().intern();
        this.signature = in.readUTF().intern();
    }

    /**
     * A field of a heap dump class record, typed by its basic type tag.
     */
    public FieldInfo(ClassInfo declaringClass, String name, int type) {
        this.declaringClass = declaringClass;
        this.name = name;
        this.signature = signatureFor(type);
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

    /**
     * The kind of the values: OBJECT for references and arrays, the primitive kind otherwise.
     */
    public FieldType getType() {
        return typeOf(signature.charAt(0));
    }

    /**
     * References and arrays hold object ids.
     */
    public boolean isReference() {
        char c = signature.charAt(0);
        return c == 'L' || c == '[';
    }

    public boolean holdsReference() {
        return isReference();
    }

    /**
     * False only for the referent field of java.lang.ref.Reference, whose reference does not keep
     * the object alive.
     */
    public boolean isStrong() {
        return !("referent".equals(name) && declaringClass != null && "java.lang.ref.Reference".equals(declaringClass.getName()));
    }

    /**
     * Name, then signature; an empty signature is taken from the basic type tag that follows
     * (HPROF ids: 2 object, 4 boolean ... 11 long).
     */
    public void readFrom(CommandReader reader) throws IOException {
        name = reader.readUTF().intern();
        signature = reader.readUTF();
        int tag = reader.readByte();
        if (signature == null || signature.length() == 0) {
            signature = signatureFor(tag);
        }
        signature = signature.intern();
    }

    /**
     * Only name and signature, as the DataInput constructor reads them.
     */
    public void writeTo(DataOutput out) throws IOException {
        out.writeUTF(name);
        out.writeUTF(signature);
    }

    /**
     * The signature for a basic type tag; a reference gets a signature without class name, since
     * only its first character is used.
     */
    private static String signatureFor(int tag) {
        FieldType type = FieldType.fromId(tag);
        return type == FieldType.OBJECT ? "L;" : String.valueOf(type.getSignature());
    }

    /**
     * Bytes taken by one value: pointerSize for references.
     */
    public int getSize(int pointerSize) {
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
            default:
                return pointerSize;
        }
    }

    /**
     * References are read as ids and returned as Long, like J values.
     */
    public Object readValue(CommandReader in) throws IOException {
        switch (signature.charAt(0)) {
            case 'Z':
                return Boolean.valueOf(in.readBoolean());
            case 'B':
                return Byte.valueOf(in.readByte());
            case 'C':
                return Character.valueOf(in.readChar());
            case 'S':
                return Short.valueOf(in.readShort());
            case 'I':
                return Integer.valueOf(in.readInt());
            case 'F':
                return Float.valueOf(in.readFloat());
            case 'J':
                return Long.valueOf(in.readLong());
            case 'D':
                return Double.valueOf(in.readDouble());
            case 'L':
            case '[':
                return Long.valueOf(in.readId());
        }
        throw new IOException("unknown data type " + signature.charAt(0));
    }

    /**
     * Skips one value in the reader's id size.
     */
    public void skipValue(CommandReader in) throws IOException {
        in.skipBytes(getSize(in.getIdSize()));
    }

    /**
     * The counterpart of readValue; a null value writes the default of the type, 0 for references.
     */
    public void writeValue(CommandWriter out, Object value) throws IOException {
        switch (signature.charAt(0)) {
            case 'Z':
                out.writeBoolean(value != null && ((Boolean) value).booleanValue());
                return;
            case 'B':
                out.writeByte(value == null ? 0 : ((Byte) value).byteValue());
                return;
            case 'C':
                out.writeChar(value == null ? 0 : ((Character) value).charValue());
                return;
            case 'S':
                out.writeShort(value == null ? 0 : ((Short) value).shortValue());
                return;
            case 'I':
                out.writeInt(value == null ? 0 : ((Integer) value).intValue());
                return;
            case 'F':
                out.writeFloat(value == null ? 0 : ((Float) value).floatValue());
                return;
            case 'J':
                out.writeLong(value == null ? 0 : ((Long) value).longValue());
                return;
            case 'D':
                out.writeDouble(value == null ? 0 : ((Double) value).doubleValue());
                return;
            case 'L':
            case '[':
                out.writeId(value == null ? 0 : ((Long) value).longValue());
                return;
        }
        throw new IOException("unknown data type " + signature.charAt(0));
    }

    /**
     * Starts the null counts of a new inspection.
     */
    public void resetNullCount() {
        nullCount = 0;
        sampleCount = 0;
    }

    /**
     * Counts one object that has this field, null or not.
     */
    public void recordNull(boolean isNull) {
        sampleCount++;
        if (isNull) {
            nullCount++;
        }
    }

    /**
     * Whole percent of the counted objects whose field is null, rounded down; 0 before any count.
     */
    public int getNullPercentage() {
        return sampleCount == 0 ? 0 : (int) (nullCount * 100L / sampleCount);
    }

    private static FieldType typeOf(char signatureChar) {
        switch (signatureChar) {
            case 'Z':
                return FieldType.BOOLEAN;
            case 'B':
                return FieldType.BYTE;
            case 'C':
                return FieldType.CHAR;
            case 'S':
                return FieldType.SHORT;
            case 'I':
                return FieldType.INT;
            case 'F':
                return FieldType.FLOAT;
            case 'J':
                return FieldType.LONG;
            case 'D':
                return FieldType.DOUBLE;
            default:
                return FieldType.OBJECT;
        }
    }

    public String toString() {
        return "FieldInfo{" + (declaringClass == null ? "" : declaringClass.getName() + ".") + name + " " + signature + "}";
    }
}
