/*
 * Matches an event row when the text of any column's value matches the filter. bind must run
 * before matches: it builds one accessor per column from the column's item key and the frame
 * resolver's value fields. matches reads each value from the raw row array in column order,
 * converts it to text, and stops at the first hit.
 */
package com.zendeno.frontend.k.d.d.filters;

import com.welneria.framework.text.MatchMode;
import com.zendeno.core.gc.reader.EventValueAccessor;
import com.zendeno.core.gc.reader.FrameResolver;
import com.zendeno.frontend.jfr.events.table.ColumnBinding;
import com.zendeno.frontend.jfr.events.table.columns.AccessorColumn;
import com.zendeno.frontend.result.table.Column;
import com.zendeno.frontend.filter.model.AllTextColumnsFilter;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.openjdk.jmc.common.item.IItem;

/**
 * Matches a row if the raw value of any of the columns matches the filter text.
 */
public class AnyOfFilter extends AllTextColumnsFilter<IItem> implements ColumnBinding {

    /**
     * Stays null until bind runs, so matches cannot be called before bind.
     */
    private List<? extends EventValueAccessor<?>> accessors;

    public AnyOfFilter(List<Column<IItem>> columns, String filterString, MatchMode mode) {
        super(columns, filterString, mode);
    }

    @Override
    public void bind(FrameResolver frameResolver) {
        // Each column is cast to AccessorColumn, so any other column type throws
        // ClassCastException here.
        accessors = getColumns().stream()
                .map(column -> EventValueAccessor.create(((AccessorColumn)column).getItemKey(), frameResolver.getValueFields()))
                .collect(Collectors.toList());
    }

    @Override
    public boolean matches(Object[] rawValues) {
        for (EventValueAccessor<?> accessor : accessors) {
            // A missing value becomes null, not the text "null", so matchesString decides how
            // absent values are treated.
            if (matchesString(Objects.toString(accessor.get(rawValues), null))) {
                return true;
            }
        }
        // Also reached when there are no columns, so an empty column list matches nothing.
        return false;
    }
}
