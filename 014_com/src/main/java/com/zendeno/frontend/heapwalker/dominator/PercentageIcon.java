/*
 * Count icon that holds the value set for the row being rendered and returns it from copy, with an
 * icon width hook that always returns 0.
 */
package com.zendeno.frontend.heapwalker.dominator;

import com.zendeno.frontend.pathtogc.PathRootNode;

public class PercentageIcon extends PathRootNode
{
    /**
     * Overwritten before each row is painted, so it only holds the count for the row currently
     * being rendered.
     */
    private long value;

    public void setValue(long value)
    {
        this.value = value;
    }

    @Override
    protected long copy()
    {
        return value;
    }

    @Override
    protected int getIconWidth(int width)
    {
        return 0;
    }
}
