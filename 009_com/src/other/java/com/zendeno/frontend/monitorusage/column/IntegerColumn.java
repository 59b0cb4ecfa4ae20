/*
 * Base for monitor usage columns holding whole numbers, such as block and wait counts; it fixes
 * the type to INTEGER_NUMBER and leaves getValue to subclasses.
 */
package com.zendeno.frontend.monitorusage.column;

import com.zendeno.frontend.d.b.grid.ColumnType;

/**
 * Integer column.
 */

public abstract class IntegerColumn extends MonitorColumn
{
/*- Public methods ------------------------------------------------------------------------------*/
    protected IntegerColumn(String name)
    {
        super(name);
    }

    /**
     * Integer column type.
     *
     * @return Type.
     */
    @Override
    public ColumnType getType()
    {
        return ColumnType.INTEGER_NUMBER;
    }
}
