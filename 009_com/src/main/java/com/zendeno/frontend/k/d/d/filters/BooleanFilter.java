/*
 * Filters event rows on a boolean column. bind turns the column's item key into an accessor over
 * the frame resolver's value fields. matches reads the row's value and passes it to the inherited
 * matchesValue, which was set up with the negated flag given at construction.
 */
package com.zendeno.frontend.k.d.d.filters;

import com.zendeno.core.gc.reader.EventValueAccessor;
import com.zendeno.core.gc.reader.FrameResolver;
import com.zendeno.frontend.jfr.events.table.ColumnBinding;
import com.zendeno.frontend.jfr.events.table.columns.AccessorColumn;
import com.zendeno.frontend.result.table.Column;

import org.openjdk.jmc.common.item.IItem;

public class BooleanFilter extends com.zendeno.frontend.result.table.columns.filter.model.BooleanFilter<IItem> implements ColumnBinding {

    /**
     * Set by bind, so bind must run before matches.
     */
    private EventValueAccessor<?> accessor;

    public BooleanFilter(AccessorColumn sourceFilter, boolean negated) {
        super(sourceFilter, negated);
    }

    public AccessorColumn getColumn() {
        return (AccessorColumn)super.getSourceFilter();
    }

    @Override
    public void bind(FrameResolver frameResolver) {
        accessor = EventValueAccessor.create(getColumn().getItemKey(), frameResolver.getValueFields());
    }

    @Override
    public boolean matches(Object[] rawValues) {
        // A value that is not a Boolean throws ClassCastException; a missing value reaches
        // matchesValue as null.
        return matchesValue((Boolean)accessor.get(rawValues));
    }

    @Override
    public Column getSourceFilter() {
        // Returns the same column as getColumn.
        return getColumn();
    }
}
