/*
 * Supplies the size bar for the current item, with zero percentage, size and bar width while no
 * item is set.
 */
package com.zendeno.frontend.biggestobjects.grouping;

import com.zendeno.core.events.HeapItem;
import com.zendeno.frontend.display.base.legend.entries.IconizedNodeSource;
import com.zendeno.frontend.references.AbstractSizedIcon;

public class RetainedSizeModel extends AbstractSizedIcon implements IconizedNodeSource
{
    private HeapItem object;

    public void setObject( HeapItem object )
    {
        this.object = object;
    }

    @Override
    public int getPercentage()
    {
        if ( object == null )
            return 0;
        return super.getPercentage();
    }

    @Override
    protected long getSize()
    {
        if ( object != null )
            return object.getCachedValue();
        else
            return 0;
    }

    @Override
    protected int getBarWidth( int iconWidth )
    {
        if ( object == null )
            return 0;

        // The bar shows retained size as a share of cached value: width 16, retained 200 and
        // cached 800 give 4. A non-positive cached value gives 0.
        long total = object.getCachedValue();
        if ( total > 0 )
            return Math.round( 1.0f * iconWidth * object.getRetainedSize() / total );
        else
            return 0;
    }
}
