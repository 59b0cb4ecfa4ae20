package com.zendeno.frontend.k.d.d.filters;

import com.zendeno.core.gc.reader.EventValueAccessor;
import com.zendeno.core.gc.reader.FrameResolver;
import com.zendeno.frontend.jfr.events.table.ColumnBinding;
import com.zendeno.frontend.jfr.events.table.columns.MetricColumn;
import com.zendeno.frontend.result.table.Column;
import com.zendeno.frontend.filter.model.DoubleRange;

import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.unit.IQuantity;

public class QuantityFilter extends com.zendeno.frontend.filter.model.DoubleFilter<IItem> implements ColumnBinding {

    /**
     * Null until bind runs, so bind must come before matches.
     */
    private EventValueAccessor<IQuantity> accessor;

    public QuantityFilter(MetricColumn sourceFilter, DoubleRange range) {
        super(sourceFilter, range);
    }

    public MetricColumn getColumn() {
        return (MetricColumn)super.getFilteredColumn();
    }

    @Override
    public void bind(FrameResolver frameResolver) {
        accessor = EventValueAccessor.create(getColumn().getMetricKey(), frameResolver.getValueFields());
    }

    @Override
    public boolean matches(Object[] rawValues) {
        IQuantity value = accessor.get(rawValues);
        // The column decides the unit of the double, so the range must be given in that same unit.
        // A row without a value never matches, whatever the range.
        return value != null ? matchesDouble(getColumn().toDoubleValue(value)) : false;
    }

    @Override
    public Column getFilteredColumn() {
        // Returns the same column as getColumn.
        return getColumn();
    }
}
