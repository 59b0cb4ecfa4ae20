/*
 * Declares the base for attribute table columns over AttributeNode rows, with a shared row height
 * factor of -1 for every subclass.
 */
package com.zendeno.frontend.mbean.attribute.column;

import com.zendeno.frontend.mbean.attributes.AttributeNode;
import com.zendeno.frontend.table.ColumnDefinition;

public abstract class AttributeColumn extends ColumnDefinition<AttributeNode> {
    protected AttributeColumn(String name) {
        super(name);
    }

    @Override
    protected int getRowHeightFactor() {
        return -1;
    }
}
