/*
 * List message that appends a typed value description after the inherited entries. write emits a
 * type code taken from the first value, both values as text, the kind id, a long number and a
 * label. Null values and a null label are sent as empty strings. The array constructor leaves the
 * second value, the number and the label empty.
 */
package com.zendeno.core.comm.c.request;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.core.comm.command.StringMatchType;

import java.io.IOException;

public class ValueMessage extends AbstractListMessage {
    private Object value;
    private Object secondValue;
    private StringMatchType valueKind;
    private long number;
    private String label;

    public ValueMessage(Object value, Object secondValue, StringMatchType valueKind, long number, String label) {
        this.value = value;
        this.secondValue = secondValue;
        this.valueKind = valueKind;
        this.number = number;
        this.label = label;
    }

    public ValueMessage(Object[] value, StringMatchType valueKind) {
        this(value, null, valueKind, 0L, null);
    }

    /**
     * Returns one code per boxed primitive type, matching either a single value or an array of
     * that type. Anything else, including null and primitive arrays, yields 0. Example: an
     * Integer[] gives 0x0a.
     */
    private int typeCodeOf(Object value) {
        if (value instanceof Long || value instanceof Long[]) {
            return 0x0b;
        } else if (value instanceof Integer || value instanceof Integer[]) {
            return 0x0a;
        } else if (value instanceof Short || value instanceof Short[]) {
            return 9;
        } else if (value instanceof Byte || value instanceof Byte[]) {
            return 8;
        } else if (value instanceof Float || value instanceof Float[]) {
            return 6;
        } else if (value instanceof Double || value instanceof Double[]) {
            return 7;
        } else if (value instanceof Character || value instanceof Character[]) {
            return 5;
        } else if (value instanceof Boolean || value instanceof Boolean[]) {
            return 4;
        } else {
            return 0;
        }
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(DataWriter out, int version) throws IOException {
        super.write(out, version);
        // The type code comes from the first value only. secondValue is not checked.
        out.writeInt(typeCodeOf(value));
        out.writeUTF(toText(value));
        out.writeUTF(toText(secondValue));
        out.writeInt(valueKind.getId());
        out.writeLongValue(number);
        out.writeUTF(label == null ? "" : label);
    }

    private String toText(Object value) {
        if (value == null) {
            return "";
        }

        // Character arrays are joined without separators, so {'a','b'} becomes "ab". This test
        // must come before the Object[] test, because a Character[] is also an Object[].
        if (value instanceof Character[]) {
            StringBuilder stringBuilder = new StringBuilder();
            Character[] array = (Character[]) value;
            for (int i = 0; i < array.length; i++) {
                Character x = array[i];
                stringBuilder.append(x);
            }
            return stringBuilder.toString();
        } else if (value instanceof Object[]) {
            StringBuilder stringBuilder = new StringBuilder();
            Object[] array = (Object[]) value;
            for (int i = 0; i < array.length; i++) {
                Object x = array[i];
                stringBuilder.append(x);
                if (i < array.length - 1) {
                    stringBuilder.append(',');
                }
            }
            return stringBuilder.toString();
        } else {
            // Single values use their own toString.
            return value.toString();
        }
    }
}
