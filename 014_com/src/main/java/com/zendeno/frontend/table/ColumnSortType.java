/*
 * Pairs each kind of column sort with a default sort direction: text sorts ascending, whole and
 * fractional numbers descending, and CUSTOM has none (null).
 */
package com.zendeno.frontend.table;

public enum ColumnSortType {

    STRING(SortDirection.ASCENDING), INTEGER_NUMBER(SortDirection.DESCENDING), FRACTIONAL_NUMBER(SortDirection.DESCENDING), CUSTOM(null);

    private SortDirection sortOrder;

    ColumnSortType(SortDirection sortOrder) {
        this.sortOrder = sortOrder;
    }

    public SortDirection getSortOrder() {
        return sortOrder;
    }

}
