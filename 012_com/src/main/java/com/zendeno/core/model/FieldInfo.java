/*
 * Describes one field of a class, holding its name and JVM type signature and the ClassInfo that
 * owns it. It can only be read, never written: readFrom and the package-level read share one
 * record layout of name, signature, a one-byte type tag and an ignored int. When the signature
 * arrives empty, the type tag fills it in with a one-letter primitive signature or a generic
 * object signature. readValue then uses the signature's first character to decode one primitive
 * value from a DataInput.
 */
package com.zendeno.core.model;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.io.DataInput;
import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Byte;
import net.sf.retrotranslator.runtime.java.lang._Character;
import net.sf.retrotranslator.runtime.java.lang._Double;
import net.sf.retrotranslator.runtime.java.lang._Float;
import net.sf.retrotranslator.runtime.java.lang._Integer;
import net.sf.retrotranslator.runtime.java.lang._Long;
import net.sf.retrotranslator.runtime.java.lang._Short;

/**
 * Information about a field.
 */

public class FieldInfo implements Streamable {

    /**
     * Tags used only to build a signature when the stream gives none.
     */
    private static final int TAG_OBJECT     =  2;
    private static final int TAG_BOOLEAN    =  4;
    private static final int TAG_CHAR       =  5;
    private static final int TAG_FLOAT      =  6;
    private static final int TAG_DOUBLE     =  7;
    private static final int TAG_BYTE       =  8;
    private static final int TAG_SHORT      =  9;
    private static final int TAG_INT        = 10;
    private static final int TAG_LONG       = 11;


    private String name;
    private String signature;

    private ClassInfo owner;


    public FieldInfo(ClassInfo owner) {
        this.owner = owner;
    }


    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }

    public ClassInfo getOwner() {
        return owner;
    }


////

    public void writeTo(DataWriter dw) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void readFrom(DataReader in) throws IOException {
        read(in);
    }

    /**
     * The field record layout, shared by the heap stream (readFrom) and the agent's class records
     * (ClassInfo.readRecord).
     */
    void read(DataInput in) throws IOException {
        // The read order of name, signature, tag and trailing int is the record layout and must
        // match the stream exactly.
        name            = in.readUTF();
        signature       = in.readUTF();
        int typeTag     = in.readByte();
        // The tag is read in every case but only used here; for example an empty signature with
        // tag 10 becomes "I".
        if (signature == null || signature.length() == 0) {
            signature = tagToSignature(typeTag);
        }
        // The int has to be consumed so the next record starts at the right position.
        in.readInt(); // read and ignored
    }

    private String tagToSignature(int typeTag) {
        switch (typeTag) {
            case TAG_OBJECT:
                return "Lunknown;";
            case TAG_BOOLEAN:
                return "Z";
            case TAG_CHAR:
                return "C";
            case TAG_FLOAT:
                return "F";
            case TAG_DOUBLE:
                return "D";
            case TAG_BYTE:
                return "B";
            case TAG_SHORT:
                return "S";
            case TAG_INT:
                return "I";
            case TAG_LONG:
                return "J";
            default:
                // Leaves signature null, after which isReference and readValue fail on it.
                return null;
        }
    }


    public boolean isReference() {
        char firstChar = signature.charAt(0);
        // The generic object signature made from TAG_OBJECT starts with 'L', so such fields count
        // as references.
        return firstChar == 'L' || firstChar == '[';
    }

    public Object readValue(DataInput dstream) throws IOException {
        // Only primitive signatures are handled; reference signatures starting with 'L' or '['
        // reach the default and throw IOException, so callers should check isReference first.
        switch (signature.charAt(0)) {
            case 'Z':
                return Boolean.valueOf(dstream.readBoolean());
            case 'B':
                return _Byte.valueOf(dstream.readByte());
            case 'S':
                return _Short.valueOf(dstream.readShort());
            case 'C':
                return _Character.valueOf(dstream.readChar());
            case 'I':
                return _Integer.valueOf(dstream.readInt());
            case 'J':
                return _Long.valueOf(dstream.readLong());
            case 'F':
                return _Float.valueOf(dstream.readFloat());
            case 'D':
                return _Double.valueOf(dstream.readDouble());
            default:
                throw new IOException("unknown data type");
        }
    }
}
