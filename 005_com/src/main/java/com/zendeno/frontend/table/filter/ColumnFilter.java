/*
 * Filters table rows by matching column text against the patterns in the table's column filter
 * menu. FilterModelBase applies it to each source row through filterValue. A row is kept as is,
 * replaced by an expanded copy holding only its passing children, or dropped by returning null.
 * The menu's exclude option inverts the result, and a column chosen in the menu limits the test to
 * that column's text.
 */
package com.zendeno.frontend.table.filter;

import com.welneria.framework.listener.FilterPatterns;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.ExpandableRow2;
import com.zendeno.frontend.d.b.grid.NestedTableHost;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public abstract class ColumnFilter<T> extends FilterModelBase<T> {

    public ColumnFilter(FilterTable<?, T, ?, ?> table) {
        super(table);
    }

    /**
     * Casts through super.getCutoffTotalRowLabel, so the getCutoffTotalRowLabel override below,
     * which calls this method, does not recurse into itself.
     */
    public FilterTable<?, T, ?, ?> getTotalRowLabel() {
        return (FilterTable<?, T, ?, ?>)super.getCutoffTotalRowLabel();
    }

    @Override
    protected T filterValue(T row) {
        return matchesFilters(row);
    }

    private T matchesFilters(T row) {
        ColumnFilterMenu<?, T> dropdown = (ColumnFilterMenu<?, T>)getTotalRowLabel().getMenu();

        Matcher[] filter = dropdown.getFilter().getMatchers();
        // No patterns means no active filter, so every row passes unchanged.
        if (filter == null)
            return row;

        // a parent row with matching children is kept as an expanded copy that holds only those children
        if (row instanceof ExpandableRow2) {
            ExpandableRow2 expandableRow = (ExpandableRow2)row;
            if (expandableRow.hasChildren()) {
                List<T> children = null;
                for (Object item : expandableRow.getChildren()) {
                    T child = toRow(item);
                    T filtered = matchesFilters(child);
                    if (filtered != null) {
                        if (children == null)
                            children = new ArrayList<>();
                        children.add(filtered);
                    }
                }
                // If no child passes, the parent falls through and is tested on its own text. If
                // any child passes, the parent is kept without testing its own text, even in
                // exclude mode.
                if (children != null) {
                    ExpandableRow2 clonedRow = expandableRow.copyWithoutChildren();
                    clonedRow.setExpanded(true);
                    for (T filtered : children) {
                        clonedRow.addChild(filtered);
                    }
                    return toRow(clonedRow);
                }
            }
        }

        boolean exclude = dropdown.getFilter().getOptions().isExclude();
        ColumnBase<T> selectedFilter = dropdown.getSelectedFilter();

        // Example: with no column selected, exclude off and a pattern matching only the second
        // column's text, the second iteration returns the row. With exclude on, it returns null
        // instead.
        for (ColumnBase<T> filter2 : hasTotalLine()) {
            String text = filter2.getFilterText(row, getTotalRowLabel().getTable());
            if (selectedFilter == null || selectedFilter == filter2) {
                if (FilterPatterns.matchesAny(text, filter))
                    return exclude ? null : row;
            }
        }
        return exclude ? row : null;
    }

    protected T toRow(Object item) {
        return (T)item;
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
