/*
 * Attaches a single long value to a Query type, read back through getValue.
 */
package com.zendeno.core.request.params;

public class LongValueMessage extends Query
{

    private long value;

    public LongValueMessage(int type, long value)
    {
        super(type);
        this.value = value;
    }

    public long getValue()
    {
        return value;
    }
}
