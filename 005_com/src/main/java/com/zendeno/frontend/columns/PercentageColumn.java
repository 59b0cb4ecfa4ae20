/*
 * Double-valued column of type PERCENTAGE that uses the unity unit, so its display value and raw
 * value are the same unconverted number; a stored 0.25 is returned as 0.25.
 */
package com.zendeno.frontend.columns;

import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.eventcalc.EventsView;

import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.unit.IUnit;
import org.openjdk.jmc.common.unit.UnitLookup;

public class PercentageColumn extends NumericColumn {

    public PercentageColumn(String identifier, IAccessorKey<?> key, EventsView context) {
        super(identifier, key, context);
    }

    @Override
    protected IUnit getUnit() {
        return UnitLookup.NUMBER_UNITY;
    }

    @Override
    public ColumnType getColumnType() {
        return ColumnType.PERCENTAGE;
    }
}
