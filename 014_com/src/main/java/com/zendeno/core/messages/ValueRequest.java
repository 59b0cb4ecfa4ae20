/*
 * Writes a filter on one or two values after the CollectionRequest entries. The output is a type
 * code for the left value, both values as text, the filter type code, a long and a text string.
 * typeCode and describe turn the stored Objects into these values, so callers may pass boxed
 * values or arrays of boxed values.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.recording.FilterType;

import java.io.IOException;

public class ValueRequest extends CollectionRequest {
    private Object left;
    private Object right;
    private FilterType type;
    private long numericValue;
    private String text;

    public ValueRequest(Object start, Object end, FilterType type, long selectedIndex, String text) {
        super();
        this.left = start;
        this.right = end;
        this.type = type;
        this.numericValue = selectedIndex;
        this.text = text;
    }

    /**
     * The whole array becomes the left value, with no right value, the number 0 and null text.
     */
    public ValueRequest(Object[] info, FilterType type) {
        this(info, null, type, 0L, null);
    }

    // numeric code of the value's primitive wrapper type, 0 for anything else
    private int typeCode(Object value) {
        // Each level tests one wrapper type and its array. Long gives 11, Integer 10, Short 9,
        // Byte 8, Float 6, Double 7, Character 5 and Boolean 4. For example, Integer[]{1,2} gives
        // 10, while a primitive int[] or null gives 0.
        if (!(value instanceof Long) && !(value instanceof Long[])) {
            if (!(value instanceof Integer) && !(value instanceof Integer[])) {
                if (!(value instanceof Short) && !(value instanceof Short[])) {
                    if (!(value instanceof Byte) && !(value instanceof Byte[])) {
                        if (!(value instanceof Float) && !(value instanceof Float[])) {
                            if (!(value instanceof Double) && !(value instanceof Double[])) {
                                if (!(value instanceof Character) && !(value instanceof Character[])) {
                                    if (!(value instanceof Boolean) && !(value instanceof Boolean[])) {
                                        return 0;
                                    } else {
                                        return 4;
                                    }
                                } else {
                                    return 5;
                                }
                            } else {
                                return 7;
                            }
                        } else {
                            return 6;
                        }
                    } else {
                        return 8;
                    }
                } else {
                    return 9;
                }
            } else {
                return 10;
            }
        } else {
            return 11;
        }
    }

    @Override
    public void read(AgentDataInput dataInput, int i) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(AgentDataOutput dataOutput, int id) throws IOException {
        super.write(dataOutput, id);
        // The type code comes from the left value only; the right value is written just as text.
        dataOutput.writeInt(typeCode(this.left));
        dataOutput.writeUTF(describe(this.left));
        dataOutput.writeUTF(describe(this.right));
        dataOutput.writeInt(this.type.getCode());
        dataOutput.writeLong(this.numericValue);
        // A null text is written as an empty string, so the reader cannot tell null from empty.
        dataOutput.writeUTF(this.text == null ? "" : this.text);
    }

    private String describe(Object value) {
        if (value == null) {
            return "";
        } else if (value instanceof Character[]) {
            StringBuilder b = new StringBuilder();
            for (Object character : (Object[]) value) {
                b.append(character);
            }
            return b.toString();
        } else if (value instanceof Object[]) {
            // Other object arrays are joined with commas and no trailing comma; for example,
            // {1,2,3} gives "1,2,3".
            StringBuilder b = new StringBuilder();
            Object[] array = (Object[]) value;
            for (int i = 0; i < array.length; i++) {
                b.append(array[i]);
                if (i < array.length - 1) {
                    b.append(',');
                }
            }
            return b.toString();
        } else {
            return value.toString();
        }
    }
}
