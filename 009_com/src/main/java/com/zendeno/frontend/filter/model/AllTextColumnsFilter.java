/*
 * Matches an item when the filter's text matches the string value of at least one of the given
 * columns, and reports itself under one fixed column key.
 */
package com.zendeno.frontend.filter.model;

import com.welneria.framework.util.SearchOptions;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.result.table.Column;

import java.util.List;

public class AllTextColumnsFilter<T> extends AbstractTextFilter<T> {

    public static final String ALL_TEXT_COLUMNS = "allTextColumns";

    private List<Column<T>> columns;

    public AllTextColumnsFilter(List<Column<T>> filters, String text, SearchOptions searchOptions) {
        super(text, searchOptions);
        this.columns = filters;
        // Without compiling, matchers stay null and matchesText accepts every input.
        compilePatterns();
    }

    protected List<Column<T>> getColumns() {
        return columns;
    }

    @Override
    public boolean isEquivalent(Filter<T> k) {
        // Any two instances count as equivalent whatever their text or columns.
        return k instanceof AllTextColumnsFilter;
    }

    @Override
    public String getLabel() {
        return wrapLabel(FrontendMessages.getMessage("any.text.column.label"));
    }

    @Override
    public String getColumnKey() {
        return ALL_TEXT_COLUMNS;
    }

    @Override
    public boolean matches(T t) {
        // Stops at the first column that matches; an empty column list matches nothing. With
        // exclude set, matchesText inverts each result, so an item passes as soon as any single
        // column fails the pattern.
        for (Column<T> filter : columns) {
            String text = filter.getStringValue(t);
            if (matchesText(text)) {
                return true;
            }
        }
        return false;
    }

}
