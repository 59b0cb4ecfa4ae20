package com.zendeno.frontend.j.f.c.columns;

import com.zendeno.frontend.display.base.table.ContentElement;

/**
 * Base class for columns that have a count as a value.
 */
public abstract class AbstractCountColumn extends AbstractColumn {

    protected AbstractCountColumn(String name) {
        super(name);
    }

    /** {@inheritDoc} */
    @Override
    protected ContentElement valueType() {
        // Every count column renders its value as an integer number.
        return ContentElement.INTEGER_NUMBER;
    }
}
