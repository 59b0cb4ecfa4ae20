/*
 * Keeps event rows whose quantity value falls in a LongRange. bind builds an accessor for the
 * column's quantity key over the frame resolver's value fields. matches reads the row's IQuantity,
 * converts it to a long through the column's toLongValue, and tests it with matchesLong.
 */
package com.zendeno.frontend.k.d.d.filters;

import com.zendeno.core.gc.reader.EventValueAccessor;
import com.zendeno.core.gc.reader.FrameResolver;
import com.zendeno.frontend.jfr.events.table.ColumnBinding;
import com.zendeno.frontend.jfr.events.table.columns.QuantityColumn;
import com.zendeno.frontend.result.table.Column;
import com.zendeno.frontend.filter.model.LongRange;

import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.unit.IQuantity;

public class QuantityRangeFilter extends com.zendeno.frontend.filter.model.LongFilter<IItem> implements ColumnBinding {

    /**
     * Null until bind runs; every call to matches depends on it.
     */
    private EventValueAccessor<IQuantity> accessor;

    public QuantityRangeFilter(QuantityColumn sourceFilter, LongRange range) {
        super(sourceFilter, range);
    }

    public QuantityColumn getColumn() {
        return (QuantityColumn)super.getTargetColumn();
    }

    @Override
    public void bind(FrameResolver frameResolver) {
        accessor = EventValueAccessor.create(getColumn().getQuantityKey(), frameResolver.getValueFields());
    }

    @Override
    public boolean matches(Object[] rawValues) {
        IQuantity quantity = accessor.get(rawValues);
        // The conversion belongs to the column, so range bounds are taken in whatever units
        // toLongValue produces. A row with no quantity is always rejected.
        return quantity != null ? matchesLong(getColumn().toLongValue(quantity)) : false;
    }

    @Override
    public Column getTargetColumn() {
        // Returns the same column as getColumn.
        return getColumn();
    }
}
