/*
 * Long-valued quantity column of type INTEGER_NUMBER; the unity unit returns each value as its raw
 * number without conversion, and null when the value is missing.
 */
package com.zendeno.frontend.columns;

import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.eventcalc.EventsView;

import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.unit.IUnit;
import org.openjdk.jmc.common.unit.UnitLookup;

public class IntegerColumn extends QuantityColumn {

    public IntegerColumn(String identifier, IAccessorKey<?> key, EventsView context) {
        super(identifier, key, context);
    }

    @Override
    protected IUnit getUnit() {
        return UnitLookup.NUMBER_UNITY;
    }

    @Override
    public ColumnType getColumnType() {
        return ColumnType.INTEGER_NUMBER;
    }
}
