/*
 * Wraps a Query type with a single boolean, exposed through isFlag and not changed after
 * construction.
 */
package com.zendeno.core.request.params;

public class FlagMessage extends Query
{

    private boolean flag;

    public FlagMessage(int type, boolean flag)
    {
        super(type);
        this.flag = flag;
    }

    public boolean isFlag()
    {
        return flag;
    }
}
