/*
 * Kinds of column data, each with a default sort direction: text and ID ascending, numbers, flags
 * and measures descending, and CUSTOM with none. The checks below group the kinds. isSupported
 * rules out CUSTOM, which makes such columns invisible in ColumnBase. HEX_NUMBER, ID and BOOLEAN
 * are not numeric. FRACTIONAL_NUMBER, PERCENTAGE and CUSTOM are not filterable.
 */
package com.zendeno.frontend.d.b.grid;

public enum ColumnType {

    STRING(SortDirection.ASCENDING),
    STYLED_STRING(SortDirection.ASCENDING),
    INTEGER_NUMBER(SortDirection.DESCENDING),
    ID(SortDirection.ASCENDING),
    FRACTIONAL_NUMBER(SortDirection.DESCENDING),
    HEX_NUMBER(SortDirection.DESCENDING),
    BOOLEAN(SortDirection.DESCENDING),
    DURATION(SortDirection.DESCENDING),
    FREQUENCY(SortDirection.DESCENDING),
    PERCENTAGE(SortDirection.DESCENDING),
    THROUGHPUT(SortDirection.DESCENDING),
    CUSTOM(null);

    private final SortDirection sortOrder;

    private ColumnType(SortDirection sortOrder) {
        this.sortOrder = sortOrder;
    }

    public SortDirection getSortOrder() {
        return sortOrder;
    }

    public boolean isSupported() {
        return this != CUSTOM;
    }

    public boolean isNumeric() {
        return this == INTEGER_NUMBER || this == DURATION || this == THROUGHPUT
        		|| this == FREQUENCY || this == FRACTIONAL_NUMBER || this == PERCENTAGE;
    }

    public boolean isFilterable() {
        return isTextual() || this == INTEGER_NUMBER || this == DURATION || this == THROUGHPUT
        		|| this == FREQUENCY || this == HEX_NUMBER || this == BOOLEAN;
    }

    public boolean isTextual() {
        return this == ID || this == STRING || this == STYLED_STRING;
    }
}
