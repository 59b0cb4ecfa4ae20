/*
 * Matches filter text against a column's formatted value, reading that value through an accessor
 * key given at construction rather than the column's own key. bind builds the accessor from that
 * key and the frame resolver's value fields. matches casts the row's value to the column's value
 * class, formats it with formatText and tests the text. A row with no value is rejected, while
 * RenderedTextFilter tests such a row as an empty string.
 */
package com.zendeno.frontend.k.d.d.filters;

import com.welneria.framework.text.MatchMode;
import com.zendeno.core.gc.reader.EventValueAccessor;
import com.zendeno.core.gc.reader.FrameResolver;
import com.zendeno.frontend.jfr.events.table.ColumnBinding;
import com.zendeno.frontend.jfr.events.table.columns.ValueColumn;
import com.zendeno.frontend.result.table.Column;
import com.zendeno.frontend.filter.model.StringFilter;

import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.IItem;

/**
 * A version of {@link StringFilter} that matches the formatted value of a column, read through its own accessor key.
 */
public class ValueTextFilter<T> extends StringFilter<IItem> implements ColumnBinding {

    /**
     * Null until bind runs, so bind must come before matches.
     */
    private EventValueAccessor<?> accessor;
    /**
     * Can differ from the column's own key; only bind uses it.
     */
    private IAccessorKey<?> accessorKey;

    public ValueTextFilter(ValueColumn<T> column, String filterString, MatchMode mode, IAccessorKey<?> accessorKey) {
        super(column, filterString, mode);
        this.accessorKey = accessorKey;
    }

    public ValueColumn<T> getColumn() {
        return (ValueColumn<T>)super.getSourceColumn();
    }

    @Override
    public void bind(FrameResolver frameResolver) {
        accessor = EventValueAccessor.create(accessorKey, frameResolver.getValueFields());
    }

    @Override
    public boolean matches(Object[] rawValues) {
        ValueColumn column = getColumn();
        // The value read must be an instance of the column's value class, or Class.cast throws
        // ClassCastException; null passes through.
        Object value = column.getValueClass().cast(accessor.get(rawValues));
        if (value != null) {
            return matchesText(column.formatText(value));
        }
        // Missing values never match, even for filter text that would accept an empty string.
        return false;
    }

    @Override
    public Column getSourceColumn() {
        // Returns the same column as getColumn.
        return getColumn();
    }
}
