package com.zendeno.frontend.controlobjects.columns;

import com.zendeno.core.model.HotspotSource;
import com.zendeno.frontend.d.b.grid.ColumnBase;

/**
 * Base class for every column that shows one property of a control object.
 */
public abstract class ObjectColumn extends ColumnBase<HotspotSource>
{
    protected ObjectColumn(String headerName)
    {
        super(headerName);
    }
}
