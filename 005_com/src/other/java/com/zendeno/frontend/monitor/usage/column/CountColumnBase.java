/*
 * Base for count columns that sets their type to INTEGER_NUMBER; subclasses supply the title and
 * the value.
 */
package com.zendeno.frontend.monitor.usage.column;

import com.zendeno.frontend.d.b.grid.ColumnType;

public abstract class CountColumnBase extends BaseColumn{
    protected CountColumnBase(String title) {
        super(title);
    }

    @Override
    public ColumnType getType() {
        return ColumnType.INTEGER_NUMBER;
    }
}
