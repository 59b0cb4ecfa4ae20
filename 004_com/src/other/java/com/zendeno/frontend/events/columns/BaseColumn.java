package com.zendeno.frontend.events.columns;

import com.zendeno.core.events.MethodInfo2;
import com.zendeno.frontend.display.base.table.ColumnDefinition;

/**
 * Base class for the columns of the control objects table.
 */
public abstract class BaseColumn extends ColumnDefinition<MethodInfo2> {
    /**
     * Each table row is one MethodInfo2, and subclasses extract one value from it.
     */
    protected BaseColumn(String name) {
        super(name);
    }

}
