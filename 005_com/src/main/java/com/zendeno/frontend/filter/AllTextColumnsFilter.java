/*
 * Text filter that searches every given column of a row with one pattern. It compiles in its
 * constructor, once the column list is stored. A row passes as soon as any column's text passes
 * matchesText.
 */
package com.zendeno.frontend.filter;

import com.welneria.framework.listener.FilterOptions;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.b.grid.ColumnBase;

import java.util.List;

public class AllTextColumnsFilter<T> extends AbstractPatternFilter<T> {

    public static final String ALL_TEXT_COLUMNS = "allTextColumns";

    private List<ColumnBase<T>> columns;

    public AllTextColumnsFilter(List<ColumnBase<T>> columns, String pattern, FilterOptions options) {
        super(pattern, options);
        this.columns = columns;
        compile();
    }

    protected List<ColumnBase<T>> getColumns() {
        return columns;
    }

    @Override
    public boolean isEquivalent(Filter<T> filter) {
        // Any two all-columns filters count as equivalent, whatever their pattern or options.
        return filter instanceof AllTextColumnsFilter;
    }

    @Override
    public String columnTitle() {
        return labelFor(FrontendMessages.getMessage("any.text.column.label"));
    }

    @Override
    public String expressionText() {
        return ALL_TEXT_COLUMNS;
    }

    @Override
    public boolean test(T o1) {
        // Stops at the first column whose text passes. An empty list rejects every row. In exclude
        // mode each column is inverted separately, so a row passes if at least one column fails to
        // match.
        for (ColumnBase<T> column : columns) {
            if (matchesText(column.getText(o1))) {
                return true;
            }
        }
        return false;
    }

}
