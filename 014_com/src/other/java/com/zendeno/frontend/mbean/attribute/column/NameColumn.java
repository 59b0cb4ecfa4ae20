/*
 * Defines the Name column of the attribute table. It shows each node's name, sorts as a string and
 * is 200 wide by default.
 */
package com.zendeno.frontend.mbean.attribute.column;

import com.zendeno.frontend.mbean.attributes.AttributeNode;
import com.zendeno.frontend.table.ColumnSortType;

public class NameColumn extends AttributeColumn {
    public NameColumn() {
        super("Name");
    }

    @Override
    public Object getCellValue(AttributeNode node) {
        return node.getName();
    }

    @Override
    protected ColumnSortType getType() {
        return ColumnSortType.STRING;
    }

    @Override
    protected int getDefaultWidth() {
        return 200;
    }
}
