/*
 * Supplies a column's ColumnSpec; EnumExpandableRow casts enum constants to this type.
 */
package com.welneria.framework.gui.grid.editing;

public interface ColumnSpecSource {

	ColumnSpec getColumnSpec();
}
