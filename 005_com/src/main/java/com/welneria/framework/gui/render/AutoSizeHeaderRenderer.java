/*
 * Header renderer that reuses the table header's default renderer. For each cell it sets the text,
 * places the text before the icon, adds an optional per-column icon, and sets a tooltip when the
 * value is a TooltipValue. Static helpers measure a header text with a shared renderer, adding
 * room for a sort icon and padding on both sides. fitColumnWidth then fixes a column to that
 * width.
 */
package com.welneria.framework.gui.render;

import com.zendeno.frontend.table.TooltipValue;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public abstract class AutoSizeHeaderRenderer implements TableCellRenderer {

  /**
   * Created on the first call to measureTextWidth and shared by every later call.
   */
  private static DefaultTableCellRenderer measureRenderer;

  /**
   * Width to reserve for sort icon
   */
  private static int sortIconWidth = 18;

  /**
   * Horizontal padding, counted on both sides of the header
   */
  private static int textPadding = 6;

  /**
   * Adjusts column width based on the text contained in the header so that the
   * text doesn't get cut off.
   */
  public static void fitColumnWidth(TableColumn column, int padding) {

    String columnName = column.getHeaderValue().toString();
    int width = measureTextWidth(columnName);

    // padding works as a minimum width. For example, a label 50 px wide measures 50 + 18 + 2×6 =
    // 80; with padding 100 the column becomes 100.
    width = Math.max(width, padding);

    column.setPreferredWidth(width);
    // Minimum, maximum and preferred width are all the same, so the column cannot be resized.
    column.setMinWidth(width);
    column.setMaxWidth(width);
  }

  public static int measureTextWidth(String text) {
    if (measureRenderer == null) {
      measureRenderer = (DefaultTableCellRenderer) new JTableHeader().getDefaultRenderer();
    }
    // The renderer is prepared as for an ordinary cell before its text and text position are set,
    // so the preferred size reflects this text.
    measureRenderer.getTableCellRendererComponent(null, text, false, false, 0, 0);
    measureRenderer.setText(text);
    measureRenderer.setHorizontalTextPosition(JLabel.LEADING);

    return measureRenderer.getPreferredSize().width + sortIconWidth + 2*textPadding;
  }

  private DefaultTableCellRenderer delegate;

  public AutoSizeHeaderRenderer(JTable table) {
    delegate = (DefaultTableCellRenderer) table.getTableHeader().getDefaultRenderer();
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    // A null value is shown as a single space rather than as empty text.
    delegate.setText(value == null ? " " : value.toString());
    delegate.setHorizontalTextPosition(JLabel.LEADING);

    String tt;
    if (value instanceof TooltipValue) {
      // The delegate is shared by every column, so non-tooltip values set null here to clear a
      // tooltip left by an earlier column.
      tt = SwingLafUtils.toHtml( ((TooltipValue) value).getTooltip() );
    } else {
      tt = null;
    }
    delegate.setToolTipText(tt);

    // The view index is converted to the model index, so the icon stays with its column when
    // columns are reordered.
    delegate.setIcon(getColumnIcon(table.convertColumnIndexToModel(column)));

    return delegate;
  }

  /**
   * Gives no icon by default. Subclasses receive the model column index.
   */
  protected Icon getColumnIcon(int modelColumnIndex) {
    return null;
  }

  protected DefaultTableCellRenderer getDelegate() {
    return delegate;
  }
}
