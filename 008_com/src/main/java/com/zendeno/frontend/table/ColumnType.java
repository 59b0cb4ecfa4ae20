/*
 * Lists the kinds of column content that choose a column's default cell renderer.
 */
package com.zendeno.frontend.table;

public enum ColumnType
{
	STRING, INTEGER_NUMBER, FRACTIONAL_NUMBER, CUSTOM;
}
