package com.zendeno.core.protocol.messages.filter;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.util.Evaluation;
import com.zendeno.core.protocol.messages.FilterType;

import java.io.IOException;

/**
 * Lets the agent compare a primitive field, named by its holder class and name, with a value or
 * an inclusive range, or the content of a primitive array with the values. The values go out as
 * text with the type code of the agent's Evaluation.
 */
public class PrimitiveFilter extends ResultSink {
    private final Object value;
    private final Object maxValue;
    private final FilterType filterType;
    private final long holderId;
    private final String name;

    public PrimitiveFilter(Object value, Object maxValue, FilterType filterType, long holderId, String name) {
        this.value = value;
        this.maxValue = maxValue;
        this.filterType = filterType;
        this.holderId = holderId;
        this.name = name;
    }

    public PrimitiveFilter(Object[] values, FilterType filterType) {
        this(values, null, filterType, 0L, null);
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        super.write(out, version);
        out.writeInt(typeCodeOf(value));
        out.writeUTF(toText(value));
        out.writeUTF(toText(maxValue));
        out.writeInt(filterType.getOperator());
        out.writeLong(holderId);
        out.writeUTF(name == null ? "" : name);
    }

    private static int typeCodeOf(Object value) {
        if (value instanceof Long || value instanceof Long[]) {
            return Evaluation.ZENDENO_LONG;
        } else if (value instanceof Integer || value instanceof Integer[]) {
            return Evaluation.ZENDENO_INT;
        } else if (value instanceof Short || value instanceof Short[]) {
            return Evaluation.ZENDENO_SHORT;
        } else if (value instanceof Byte || value instanceof Byte[]) {
            return Evaluation.ZENDENO_BYTE;
        } else if (value instanceof Float || value instanceof Float[]) {
            return Evaluation.ZENDENO_FLOAT;
        } else if (value instanceof Double || value instanceof Double[]) {
            return Evaluation.ZENDENO_DOUBLE;
        } else if (value instanceof Character || value instanceof Character[]) {
            return Evaluation.ZENDENO_CHAR;
        } else if (value instanceof Boolean || value instanceof Boolean[]) {
            return Evaluation.ZENDENO_BOOLEAN;
        } else {
            return 0;
        }
    }

    /**
     * Characters are joined without a separator, other array elements with commas.
     */
    private static String toText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Object[] array) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < array.length; i++) {
                text.append(array[i]);
                if (!(value instanceof Character[]) && i < array.length - 1) {
                    text.append(',');
                }
            }
            return text.toString();
        }
        return value.toString();
    }
}
