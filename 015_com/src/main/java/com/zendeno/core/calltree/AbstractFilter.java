/*
 * Holds a NodeSet mode, DEFAULT until set, whose setter returns the subclass type so calls can be
 * chained.
 */
package com.zendeno.core.calltree;

public class AbstractFilter<T extends AbstractFilter>
{
    protected NodeSet mode = NodeSet.DEFAULT;

    public T setMode(NodeSet mode)
    {
        this.mode = mode;
        return (T) this;
    }

    public NodeSet getMode()
    {
        return mode;
    }
}
