/*
 * Describes one field of a heap-dump class: its name, JVM type signature, defining class and
 * whether it is the referent field of java.lang.ref.Reference. readFrom fills it from the stream,
 * deriving a signature from a numeric type code when none is given. The first signature character
 * then drives isObjectType, readValue, getValueSize and skipValue, so the signature must be
 * non-null and non-empty before any of them is called.
 */
package com.zendeno.core.data;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.fileaccess.FileAccess;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Byte;
import net.sf.retrotranslator.runtime.java.lang._Character;
import net.sf.retrotranslator.runtime.java.lang._Double;
import net.sf.retrotranslator.runtime.java.lang._Float;
import net.sf.retrotranslator.runtime.java.lang._Integer;
import net.sf.retrotranslator.runtime.java.lang._Long;
import net.sf.retrotranslator.runtime.java.lang._Short;

/**
 * Information about a field of a heap dump object.
 */
public class FieldInfo implements Streamable {
    /**
     * Numeric type codes understood by typeToSignature; any other code maps to a null signature.
     */
    private static final int TYPE_OBJECT = 2;
    private static final int TYPE_BOOLEAN = 4;
    private static final int TYPE_CHAR = 5;
    private static final int TYPE_FLOAT = 6;
    private static final int TYPE_DOUBLE = 7;
    private static final int TYPE_BYTE = 8;
    private static final int TYPE_SHORT = 9;
    private static final int TYPE_INT = 10;
    private static final int TYPE_LONG = 11;

    private String name;
    private String signature;
    private ClassData definingClass;
    /**
     * True only for a field named referent in a class named java.lang.ref.Reference; both names
     * must be non-null when updateReferentFlag runs.
     */
    private boolean referent;

    public FieldInfo(ClassData definingClass) {
        this.definingClass = definingClass;
    }

    public FieldInfo(ClassData definingClass, String name, int type) {
        this.definingClass = definingClass;
        this.name = name;
        this.signature = typeToSignature(type);
        updateReferentFlag();
    }

    private void updateReferentFlag() {
        referent = definingClass.getName().equals("java.lang.ref.Reference")
            && name.equals("referent");
    }

    public String getName() { return name; }

    public String getSignature() { return signature; }

    public ClassData getDefiningClass() { return definingClass; }

    public void writeTo(DataWriter out) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void readFrom(DataReader in) throws IOException {
        name = in.readUTF();
        signature = in.readUTF();
        // The type byte is read even when a signature is present, so the stream stays aligned with
        // the record layout.
        byte type = in.readByte();
        if (signature == null || signature.length() == 0) {
            // no signature given, derive it from the type code
            signature = typeToSignature(type);
        }
        in.readInt(); // not used

        updateReferentFlag();
    }

    /**
     * Maps type codes to JVM descriptor letters; the object code gives L; with no class name,
     * which is enough for the first-character checks elsewhere.
     */
    private String typeToSignature(int type) {
        switch (type) {
            case TYPE_BOOLEAN:
                return "Z";
            case TYPE_CHAR:
                return "C";
            case TYPE_FLOAT:
                return "F";
            case TYPE_DOUBLE:
                return "D";
            case TYPE_BYTE:
                return "B";
            case TYPE_SHORT:
                return "S";
            case TYPE_INT:
                return "I";
            case TYPE_LONG:
                return "J";
            case TYPE_OBJECT:
                return "L;";
        }
        return null;
    }

    public boolean isObjectType() {
        // Arrays count as object types; an empty signature throws StringIndexOutOfBoundsException.
        final char firstChar = signature.charAt(0);
        return firstChar == 'L' ||
            firstChar == '[';
    }

    public Object readValue(DataReader in) throws IOException {
        // References come back as ids boxed in Long, and each primitive is read at its own width;
        // an unknown leading character throws IOException.
        switch (signature.charAt(0)) {
            case 'L':
                // fall through
            case '[':
                return _Long.valueOf(in.readId());
            case 'I':
                return _Integer.valueOf(in.readInt());
            case 'S':
                return _Short.valueOf(in.readShort());
            case 'B':
                return _Byte.valueOf(in.readByte());
            case 'Z':
                return in.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
            case 'C':
                return _Character.valueOf(in.readChar());
            case 'F':
                return _Float.valueOf(in.readFloat());
            case 'D':
                return _Double.valueOf(in.readDouble());
            case 'J':
                return _Long.valueOf(in.readLong());
            default:
                throw new IOException("unknown data type");
        }
    }

    public void skipValue(FileAccess in) throws IOException {
        // Object and array fields take the dump's id size.
        in.skipBytes(getValueSize(in.getWordSize()));
    }

    public boolean isReferent() {
        return referent;
    }

    public int getValueSize(int idSize) {
        // Sizes in bytes: J gives 8, and L gives the id size, so 4 or 8 depending on the dump; an
        // unknown type throws RuntimeException here, unlike readValue.
        switch (signature.charAt(0)) {
            case 'L':
                // fall through
            case '[':
                return idSize;
            case 'I':
                // fall through
            case 'F':
                return 4;
            case 'S':
                // fall through
            case 'C':
                return 2;
            case 'B':
                // fall through
            case 'Z':
                return 1;
            case 'D':
                // fall through
            case 'J':
                return 8;
            default:
                throw new RuntimeException("unknown data type");
        }
    }

    public String toString() {
        return "Field{" +
                "definingClass=" + definingClass +
                ", signature='" + signature + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
