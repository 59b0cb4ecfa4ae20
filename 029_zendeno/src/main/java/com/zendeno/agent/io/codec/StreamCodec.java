package com.zendeno.agent.io.codec;

import com.zendeno.agent.gc.messages.FlagValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes the GC summary's arrays and maps. A long array is its length and its values; a
 * map is its size and, per entry, the UTF key and the value. Values are written behind a type
 * byte; the flag map adds each flag's origin after its value.
 */
public class StreamCodec {
    private static final byte TYPE_STRING = 0;
    private static final byte TYPE_LONG = 1;
    private static final byte TYPE_INTEGER = 2;
    private static final byte TYPE_DOUBLE = 3;
    private static final byte TYPE_FLOAT = 4;
    private static final byte TYPE_BOOLEAN = 5;

    public static long[] readLongArray(DataInput in) throws IOException {
        long[] values = new long[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readLong();
        }
        return values;
    }

    public static void writeLongArray(DataOutput out, long[] values) throws IOException {
        out.writeInt(values.length);
        for (long value : values) {
            out.writeLong(value);
        }
    }

    public static Map<String, FlagValue> readIntegerMap(DataInput in) throws IOException {
        int size = in.readInt();
        Map<String, FlagValue> map = new HashMap<String, FlagValue>();
        for (int i = 0; i < size; i++) {
            String key = in.readUTF();
            Object value = readValue(in);
            map.put(key, new FlagValue(value, in.readUTF()));
        }
        return map;
    }

    public static void writeIntegerMap(DataOutput out, Map<String, FlagValue> map) throws IOException {
        out.writeInt(map.size());
        for (Map.Entry<String, FlagValue> entry : map.entrySet()) {
            out.writeUTF(entry.getKey());
            writeValue(out, entry.getValue().getValue());
            out.writeUTF(entry.getValue().getOrigin());
        }
    }

    public static Map<String, Object> readByteMap(DataInput in) throws IOException {
        int size = in.readInt();
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < size; i++) {
            String key = in.readUTF();
            map.put(key, readValue(in));
        }
        return map;
    }

    public static void writeByteMap(DataOutput out, Map<String, Object> map) throws IOException {
        out.writeInt(map.size());
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            out.writeUTF(entry.getKey());
            writeValue(out, entry.getValue());
        }
    }

    /**
     * Numbers and booleans keep their type; any other value is written as its string form.
     */
    private static void writeValue(DataOutput out, Object value) throws IOException {
        if (value instanceof Long) {
            out.writeByte(TYPE_LONG);
            out.writeLong((Long) value);
        } else if (value instanceof Integer) {
            out.writeByte(TYPE_INTEGER);
            out.writeInt((Integer) value);
        } else if (value instanceof Double) {
            out.writeByte(TYPE_DOUBLE);
            out.writeDouble((Double) value);
        } else if (value instanceof Float) {
            out.writeByte(TYPE_FLOAT);
            out.writeFloat((Float) value);
        } else if (value instanceof Boolean) {
            out.writeByte(TYPE_BOOLEAN);
            out.writeBoolean((Boolean) value);
        } else {
            out.writeByte(TYPE_STRING);
            out.writeUTF(String.valueOf(value));
        }
    }

    private static Object readValue(DataInput in) throws IOException {
        byte type = in.readByte();
        switch (type) {
            case TYPE_STRING:
                return in.readUTF();
            case TYPE_LONG:
                return in.readLong();
            case TYPE_INTEGER:
                return in.readInt();
            case TYPE_DOUBLE:
                return in.readDouble();
            case TYPE_FLOAT:
                return in.readFloat();
            case TYPE_BOOLEAN:
                return in.readBoolean();
            default:
                throw new IOException("Unknown value type: " + type);
        }
    }
}
