package com.zendeno.agent.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Length-prefixed string and int arrays: an int count, then the elements. A null array is written as
 * an empty one.
 */
public class DataIoUtil {

    public static void writeStrings(DataOutput out, String[] values) throws IOException {
        if (values == null) {
            out.writeInt(0);
        } else {
            out.writeInt(values.length);
            for (String value : values) {
                out.writeUTF(value);
            }
        }
    }

    public static String[] readStrings(DataInput in) throws IOException {
        String[] result = new String[in.readInt()];
        for (int i = 0; i < result.length; i++) {
            result[i] = in.readUTF();
        }
        return result;
    }

    public static void writeInts(DataOutput out, int[] values) throws IOException {
        if (values == null) {
            out.writeInt(0);
        } else {
            out.writeInt(values.length);
            for (int value : values) {
                out.writeInt(value);
            }
        }
    }

    /**
     * @param nullIfEmpty gives null instead of an empty array for a count of 0, as for an array
     *                    that was null when written
     */
    public static int[] readInts(DataInput in, boolean nullIfEmpty) throws IOException {
        int count = in.readInt();
        if (count == 0 && nullIfEmpty) {
            return null;
        }
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = in.readInt();
        }
        return result;
    }
}
