/*
 * Draws a filter-type cell using the default text rendering and then the type's primary icon from
 * IconCache; FilterColumn.TYPE names this class as its editor class.
 */
package com.zendeno.frontend.classchooser;

import com.zendeno.a.filter.FilterType;
import com.zendeno.frontend.settings.IconCache;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class TypeCellRenderer extends DefaultTableCellRenderer {
  @Override
  public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
    // Called first so the text and colours are set before the icon is added to the same reused
    // component.
    super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
    FilterType type = (FilterType) value;
    setIcon( IconCache.getPrimaryIcon( type ) );
    return this;
  }
}
