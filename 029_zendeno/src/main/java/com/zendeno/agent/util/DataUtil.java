/*
 * Writes and reads single tagged values on DataOutput and DataInput streams: one tag byte followed
 * by the payload in the stream's binary form. writeValue picks the tag from the runtime type, and
 * readValue switches on the same tag to rebuild a boxed value, so both sides must agree on the
 * numbers. Strings use either the short writeUTF form or a length-prefixed UTF-8 form for long
 * text.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.io.ReaderUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class DataUtil {
    /**
     * Tag numbers matching the literal bytes that writeValue writes and readValue switches on; tag
     * 1 has no constant here.
     */
    public static final int TYPE_NULL = 0;
    public static final int TYPE_BOOLEAN = 2;
    public static final int TYPE_BYTE = 3;
    public static final int TYPE_CHAR = 4;
    public static final int TYPE_SHORT = 5;
    public static final int TYPE_INT = 6;
    public static final int TYPE_LONG = 7;
    public static final int TYPE_FLOAT = 8;
    public static final int TYPE_DOUBLE = 9;
    public static final int TYPE_STRING = 10;
    public static final int TYPE_LARGE_STRING = 11;

    /**
     * For a value that is neither a boxed primitive nor a String, returns false and writes nothing
     * when writeOthersAsString is false, so the caller can encode it another way; otherwise the
     * value is written and true is returned.
     */
    public static boolean writeValue(DataOutput out, Object value, boolean writeOthersAsString) throws IOException {
        if (value == null) {
            out.writeByte(0);
        } else if (value instanceof Boolean) {
            out.writeByte(2);
            out.writeBoolean((Boolean)value);
        } else if (value instanceof Byte) {
            out.writeByte(3);
            out.writeByte((Byte)value);
        } else if (value instanceof Character) {
            out.writeByte(4);
            out.writeChar((Character)value);
        } else if (value instanceof Short) {
            out.writeByte(5);
            out.writeShort((Short)value);
        } else if (value instanceof Integer) {
            out.writeByte(6);
            out.writeInt((Integer)value);
        } else if (value instanceof Long) {
            out.writeByte(7);
            out.writeLong((Long)value);
        } else if (value instanceof Float) {
            out.writeByte(8);
            out.writeFloat((Float)value);
        } else if (value instanceof Double) {
            out.writeByte(9);
            out.writeDouble((Double)value);
        } else if (value instanceof String) {
            writeString(out, (String)value);
        } else {
            if (!writeOthersAsString) {
                return false;
            }

            writeObjectAsString(out, value);
        }

        return true;
    }

    /**
     * The text must not be null. Below 20000 chars the modified UTF-8 form is at most 3 bytes per
     * char, so 60000 bytes, which is under writeUTF's 65535-byte limit; longer text uses tag 11.
     */
    static void writeString(DataOutput out, String text) throws IOException {
        if (text.length() < 20000) {
            out.writeByte(10);
            out.writeUTF(text);
        } else {
            out.writeByte(11);
            writeLargeString(out, text);
        }

    }

    /**
     * Writes a 4-byte length and then the UTF-8 bytes, with null written as length -1; the length
     * counts bytes, not chars, so "é" gives 2.
     */
    public static void writeLargeString(DataOutput out, String text) throws IOException {
        if (text == null) {
            out.writeInt(-1);
        } else {
            byte[] bytes = text.getBytes("UTF-8");
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    /**
     * A toString that throws is caught and the exception text is written in its place, so one bad
     * object does not abort the stream.
     */
    public static void writeObjectAsString(DataOutput out, Object value) throws IOException {
        String text;
        try {
            text = value.toString();
        } catch (Throwable e) {
            text = "[ERROR: " + e + "]";
        }

        writeString(out, text);
    }

    public static Object readValue(DataInput in) throws IOException {
        switch (in.readByte()) {
            case 0:
                return null;
            // Tag 1 and any unknown tag fall through to return null without reading a payload.
            case 1:
            default:
                break;
            case 2:
                return in.readBoolean();
            case 3:
                return in.readByte();
            case 4:
                return in.readChar();
            case 5:
                return in.readShort();
            case 6:
                return in.readInt();
            case 7:
                return in.readLong();
            case 8:
                return in.readFloat();
            case 9:
                return in.readDouble();
            case 10:
                return in.readUTF();
            case 11:
                return readLargeString(in);
        }

        return null;
    }

    public static String readLargeString(DataInput in) throws IOException {
        return ReaderUtil.readString(in);
    }
}
