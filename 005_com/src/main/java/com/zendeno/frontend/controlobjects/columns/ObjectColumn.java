/*
 * Base that binds grid columns to ProbedObject rows; each subclass passes only its header text up.
 */
package com.zendeno.frontend.controlobjects.columns;

import com.zendeno.core.heap2.ProbedObject;
import com.zendeno.frontend.d.b.grid.ColumnBase;

public abstract class ObjectColumn extends ColumnBase<ProbedObject>
{
    protected ObjectColumn(String headerName)
    {
        super(headerName);
    }
}
