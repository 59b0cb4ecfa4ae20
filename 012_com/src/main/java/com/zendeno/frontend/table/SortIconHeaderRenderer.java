package com.zendeno.frontend.table;

import com.jidesoft.icons.JideIconsFactory;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer that sets a sort icon for the sort column.
 */
public abstract class SortIconHeaderRenderer
    implements TableCellRenderer {
  private static final Icon UP_ICON = JideIconsFactory.getImageIcon("jide/direction_up.gif");
  private static final Icon DOWN_ICON = JideIconsFactory.getImageIcon("jide/direction_down.gif");

  private DefaultTableCellRenderer delegate;

  /**
   * A default table header cell renderer is obtained from <code>table</code>.
   */
  public SortIconHeaderRenderer(JTable table) {
    // The header's default renderer at construction time; it must be a DefaultTableCellRenderer.
    // All header cells reuse this one component.
    delegate = (DefaultTableCellRenderer) table.getTableHeader().getDefaultRenderer();
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
      int row, int column) {
    delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

    // A null header still gets a single space of text rather than none.
    delegate.setText(value == null ? " " : value.toString());
    // Places the text before the sort icon.
    delegate.setHorizontalTextPosition(SwingConstants.LEADING);

    // getSortColumn gives a model index; it is converted to a view index to compare with column.
    if (column == table.convertColumnIndexToView(getSortColumn())) {
      delegate.setIcon(isSortAscending() ? UP_ICON : DOWN_ICON);
    } else {
      delegate.setIcon(null);
    }

    return delegate;
  }

  /**
   * Return the sort column.
   *
   * @return the sort column
   */
  protected abstract int getSortColumn();

  /**
   * Return the sort order.
   *
   * @return true if sort column is ascending, false otherwise
   */
  protected abstract boolean isSortAscending();
}
