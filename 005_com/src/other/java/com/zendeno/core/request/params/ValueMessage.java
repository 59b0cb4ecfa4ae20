/*
 * Sends a value filter after the inherited sample groups. write appends a type code taken from the
 * first value, both values as UTF strings, the filter kind's id, a time value and a text. typeCode
 * and valueToString turn boxed primitives and their arrays into a code and a string. The
 * two-argument constructor covers an array of values with no second value, a time of zero and no
 * text.
 */
package com.zendeno.core.request.params;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.core.calltree.request.FilterType;

import java.io.IOException;

public class ValueMessage extends GroupedSamplesMessage
{

    private Object first;
    private Object second;
    private FilterType kind;
    private long time;
    private String text;

    public ValueMessage(Object first, Object second, FilterType kind, long time, String text)
    {
        this.first = first;
        this.second = second;
        this.kind = kind;
        this.time = time;
        this.text = text;
    }

    /**
     * values becomes first, while second and text stay null and time is 0; write then sends the
     * nulls as empty strings.
     */
    public ValueMessage(Object[] values, FilterType type)
    {
        this(values, null, type, 0, null);
    }

    /**
     * Checks the boxed types and their arrays in a fixed order, so a Long or Long[] gives 11.
     * Anything else, including null, a String or a primitive array such as int[], gives 0.
     */
    private int typeCode(Object value)
    {
        if (value instanceof Long || value instanceof Long[])
        {
            return 11;
        }
        if (value instanceof Integer || value instanceof Integer[])
        {
            return 10;
        }
        if (value instanceof Short || value instanceof Short[])
        {
            return 9;
        }
        if (value instanceof Byte || value instanceof Byte[])
        {
            return 8;
        }
        if (value instanceof Float || value instanceof Float[])
        {
            return 6;
        }
        if (value instanceof Double || value instanceof Double[])
        {
            return 7;
        }
        if (value instanceof Character || value instanceof Character[])
        {
            return 5;
        }
        if (value instanceof Boolean || value instanceof Boolean[])
        {
            return 4;
        }
        return 0;
    }

    @Override
    public void read(AgentEvent event, int version) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(DataCursor out, int version) throws IOException
    {
        super.write(out, version);
        // The code comes only from first; second's type is not encoded.
        out.writeInt(typeCode(first));
        out.writeUTF(valueToString(first));
        out.writeUTF(valueToString(second));
        out.writeInt(kind.getId());
        // time is written with writeValue rather than writeLong.
        out.writeValue(time);
        // A null text is sent as an empty string, so the two cases produce the same bytes.
        out.writeUTF(text == null ? "" : text);
    }

    private String valueToString(Object o)
    {
        if (o == null)
        {
            return "";
        }
        // Character arrays are joined with no separator: {'a','b'} becomes "ab".
        if (o instanceof Character[])
        {
            StringBuilder builder = new StringBuilder();
            for (Object ch : (Object[]) o)
            {
                builder.append(ch);
            }
            return builder.toString();
        }
        // Other object arrays are joined with commas and no spaces: {1, 2, 3} gives "1,2,3" and an
        // empty array gives "". Primitive arrays are not Object[] and fall through to toString.
        if (o instanceof Object[])
        {
            StringBuilder builder = new StringBuilder();
            Object[] arr = (Object[]) o;
            for (int i = 0; i < arr.length; i++)
            {
                builder.append(arr[i]);
                if (i < arr.length - 1)
                {
                    builder.append(',');
                }
            }
            return builder.toString();
        }
        return o.toString();
    }
}
