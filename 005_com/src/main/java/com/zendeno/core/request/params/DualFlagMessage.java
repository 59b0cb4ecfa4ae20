/*
 * Carries two independent final booleans alongside the Query type and does not override write, so
 * calling write reaches Query.write.
 */
package com.zendeno.core.request.params;

public class DualFlagMessage extends Query
{

    private final boolean first;
    private final boolean second;

    public DualFlagMessage(int type, boolean first, boolean second)
    {
        super(type);
        this.first = first;
        this.second = second;
    }

    public boolean isFirst()
    {
        return first;
    }

    public boolean isSecond()
    {
        return second;
    }
}
