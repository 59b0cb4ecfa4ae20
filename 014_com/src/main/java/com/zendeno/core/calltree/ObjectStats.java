/*
 * Read-only pair of statistics: instance count and shallow size.
 */
package com.zendeno.core.calltree;

public interface ObjectStats
{
    public long getInstanceCount();

    public long getShallowSize();
}
