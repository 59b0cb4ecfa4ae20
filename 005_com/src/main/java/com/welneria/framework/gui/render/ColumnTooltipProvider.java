/*
 * Supplies tooltip text for a column, given the column's index.
 */
package com.welneria.framework.gui.render;

public interface ColumnTooltipProvider {
  public String getColumnTooltip(int columnIndex);
}
