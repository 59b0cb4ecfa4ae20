/*
 * Column that shows an item member as a Boolean; getValue casts the row to IItem and returns the
 * member, or null when the item has no such member or the member is not a Boolean.
 */
package com.zendeno.frontend.columns;

import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.eventcalc.EventsView;

import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.IItem;

public class BooleanColumn extends AccessorColumn {

    public BooleanColumn(String identifier, IAccessorKey<?> key, EventsView context) {
        super(identifier, key, context);
    }

    public Object getBooleanValue(IItem item) {
        return getValueAs(item, Boolean.class);
    }

    @Override
    public ColumnType getColumnType() {
        return ColumnType.BOOLEAN;
    }

    @Override
    public Object getValue(Object value) {
        return getBooleanValue((IItem) value);
    }
}
