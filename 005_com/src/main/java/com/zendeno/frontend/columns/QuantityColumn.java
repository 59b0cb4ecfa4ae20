/*
 * Base for quantity columns shown as longs. getValue converts the member to the subclass's unit
 * and returns a boxed Long, which is null when the member is missing or cannot be converted. Range
 * aggregation builds a DurationFilter over a LongRange on this column.
 */
package com.zendeno.frontend.columns;

import com.zendeno.frontend.eventcalc.EventsView;
import com.zendeno.frontend.filter.Filter;
import com.zendeno.frontend.filter.LongRange;
import com.zendeno.frontend.table.filter2.DurationFilter;

import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.unit.IQuantity;
import org.openjdk.jmc.common.unit.IUnit;

public abstract class QuantityColumn extends AccessorColumn {

    public QuantityColumn(String identifier, IAccessorKey<?> key, EventsView context) {
        super(identifier, key, context);
    }

    @Override
    @SuppressWarnings("unchecked")
    public IAccessorKey<IQuantity> getAccessorKey() {
        return (IAccessorKey<IQuantity>) super.getAccessorKey();
    }

    protected abstract IUnit getUnit();

    public Object getUnitValue(IItem item) {
        return getLongValueIn(item, getUnit());
    }

    /**
     * Returns the primitive, with Long.MAX_VALUE standing for a missing value, for callers that
     * already hold a quantity.
     */
    public long toLongValue(IQuantity quantity) {
        return toLong(quantity, getUnit());
    }

    @Override
    public Filter<IItem> createAggregator(LongRange range) {
        return new DurationFilter(this, range);
    }

    @Override
    public Object getValue(Object value) {
        return getUnitValue((IItem)value);
    }
}
