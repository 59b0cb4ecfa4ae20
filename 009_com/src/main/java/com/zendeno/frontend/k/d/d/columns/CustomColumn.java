/*
 * Shows a value read through an accessor key as a time, at millisecond precision. getRowValue
 * hands off to getItemValue, so the row value and the item value are always the same object.
 * getItemValue reads the raw value from the item and passes the item and that value to
 * resolveValue. The column reports the CUSTOM kind, sorts ascending by default and has a default
 * width of 200.
 */
package com.zendeno.frontend.k.d.d.columns;

import com.welneria.framework.gui.renderers.CellRenderer;
import com.zendeno.frontend.jfr.events.table.EventView;
import com.zendeno.frontend.jfr.ui.renderers.TimeRenderer;
import com.zendeno.frontend.result.table.TimeFormatter;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.result.table.SortDirection;

import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.IItem;

/**
 * Column of custom type whose values are rendered as times.
 */
public class CustomColumn extends AccessorColumn {

    public CustomColumn(String name, IAccessorKey<?> key, EventView view) {
        super(name, key, view);
    }

    /**
     * resolveValue receives both the item and the value already read from it, and its result is
     * what this column shows.
     */
    public Object getItemValue(IItem rawValue) {
        return resolveValue(rawValue, readValue(rawValue));
    }

    @Override
    public ColumnType getColumnKind() {
        return ColumnType.CUSTOM;
    }

    @Override
    protected CellRenderer createCellRenderer() {
        // A new renderer is built on each call, using the column's display context and a fixed
        // millisecond precision.
        return new TimeRenderer(getDisplayContext(), true, false, true, true, TimeFormatter.Precision.MILLISECONDS);
    }

    @Override
    public SortDirection getSortOrder() {
        return SortDirection.ASCENDING;
    }

    @Override
    protected int getDefaultWidth() {
        return 200;
    }

    @Override
    public Object getRowValue(IItem rawValue) {
        // Delegates so that row values go through the same read-then-resolve path as item values.
        return getItemValue(rawValue);
    }
}
