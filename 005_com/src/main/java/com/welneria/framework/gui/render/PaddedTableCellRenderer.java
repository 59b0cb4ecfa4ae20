/*
 * Styled cell renderer that pads content with an empty border: 4 px on the left and 1 px at the
 * bottom and right. After the base class renders each cell, TableUtils.updateRendererColors
 * adjusts the colours for the table and the selection state.
 */
package com.welneria.framework.gui.render;

import com.welneria.framework.gui.TableUtils;
import com.jidesoft.grid.StyledTableCellRenderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Styled table cell renderer with a small empty border around the cell content.
 */
public class PaddedTableCellRenderer extends StyledTableCellRenderer {

  /**
   * One border instance is shared by every renderer of this class.
   */
  private static final Border cellBorder = new EmptyBorder(0, 4, 1, 1);

  public PaddedTableCellRenderer() {
    setBorder(cellBorder);
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    TableUtils.updateRendererColors(component, table, isSelected);
    return component;
  }
}
