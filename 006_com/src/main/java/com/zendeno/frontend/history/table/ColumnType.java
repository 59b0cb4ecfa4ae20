/*
 * Kinds of cell value a column declares; getLongestStringColumn considers only STRING.
 */
package com.zendeno.frontend.history.table;

public enum ColumnType {
    STRING,
    INTEGER_NUMBER,
    FRACTIONAL_NUMBER,
    CUSTOM
}
