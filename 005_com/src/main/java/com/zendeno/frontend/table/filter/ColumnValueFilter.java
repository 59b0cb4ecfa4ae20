/*
 * Keeps a row only if it passes every active filter of its value filter table, skipping filters
 * equivalent to the one being edited. Rows are returned whole or dropped, never replaced.
 */
package com.zendeno.frontend.table.filter;

import com.zendeno.frontend.d.b.grid.NestedTableHost;
import com.zendeno.frontend.filter.Filter;

import java.util.List;

public abstract class ColumnValueFilter<T> extends FilterModelBase<T> {

    public ColumnValueFilter(ValueFilterTable<?, T, ?, ?> table) {
        super(table);
    }

    public ValueFilterTable<?, T, ?, ?> getTotalRowLabel() {
        return (ValueFilterTable<?, T, ?, ?>)super.getCutoffTotalRowLabel();
    }

    @Override
    protected T filterValue(T row) {
        if (matchesAll(row))
            return row;
        else
            return null;
    }

    private boolean matchesAll(T row) {
        ValueFilterTable table = getTotalRowLabel();
        List<Filter> filters = table.getActiveFilters();
        // With no active filters, every row is kept.
        if (filters.isEmpty()) {
            return true;
        }
        else {
            Filter outFilter = table.getEditedFilter();
            // Example: with filters A and B active and the edited filter equivalent to A, only B
            // is tested. The first filter that fails drops the row.
            for (Filter filter : filters) {
                // filters equivalent to the edited one are not applied
                if (outFilter != null && outFilter.isEquivalent(filter)) {
                    continue;
                }
                if (!filter.test(row)) {
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public FilterTableBase<?, T, ?, ?> getCutoffTotalRowLabel() {
        return getTotalRowLabel();
    }

    @Override
    public NestedTableHost getView() {
        return getTotalRowLabel();
    }

}
