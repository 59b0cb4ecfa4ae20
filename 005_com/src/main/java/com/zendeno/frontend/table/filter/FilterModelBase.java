/*
 * Table model whose visible rows come from running every source row through the subclass's
 * filterValue. That method returns the row, a replacement, or null to drop it. The model also
 * keeps the filter columns, gathered from all columns whenever the columns are rebuilt.
 */
package com.zendeno.frontend.table.filter;

import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.NestedTableHost;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public abstract class FilterModelBase<T> extends SortableTableModel2<T> {
    private List<ColumnBase<T>> filters;

    protected FilterModelBase(FilterTableBase<?, T, ?, ?> table) {
        super(table);
    }

    protected abstract T filterValue(T val);

    public List<ColumnBase<T>> hasTotalLine() {
        // Null until rebuildColumns has run once.
        return filters;
    }

    @Override
    public void rebuildColumns() {
        super.rebuildColumns();
        // Each column may contribute zero or more filter columns.
        filters = getColumns().stream().flatMap(ColumnBase::streamFilterColumns).collect(Collectors.toList());
    }

    @Override
    public final List<? extends T> getRowsSource() {
        List<T> allFiltered = new ArrayList<>();
        // Keeps source order; a replacement from filterValue takes the place of the original row.
        for (T row : getAllRows()) {
            T filteredRow = filterValue(row);
            if (filteredRow != null) {
                allFiltered.add(filteredRow);
            }
        }
        return allFiltered;
    }

    public FilterTableBase<?, T, ?, ?> getCutoffTotalRowLabel() {
        return (FilterTableBase<?, T, ?, ?>)super.getView();
    }

    @Override
    protected boolean isNotifyOnRefresh() {
        return !isTreeBased();
    }

    @Override
    public NestedTableHost getView() {
        return getCutoffTotalRowLabel();
    }
}
