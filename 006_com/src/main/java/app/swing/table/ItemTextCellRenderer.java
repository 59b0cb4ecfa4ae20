/*
 * Shows any cell value as text produced by a StringConverter, reusing a single
 * DefaultTableCellRenderer label on each call. setContent must have been called first, since every
 * call reads the item's blank and enabled state.
 */
package app.swing.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import graph.transform.Converter;

/**
 * A table cell renderer which only shows the text representation of its item.
 */
class ItemTextCellRenderer implements ContentHolder, TableCellRenderer {
  private DefaultTableCellRenderer label;
  private Converter formatter;
  private DialogContent item;

  /**
   * Creates a new instance.
   */
  public ItemTextCellRenderer() {
    label = new DefaultTableCellRenderer();
    formatter = new StringConverter(null);
  }

  @Override
  public DialogContent getContent() {
    return item;
  }

  @Override
  public void setContent(DialogContent item) {
    this.item = item;
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value,
    boolean isSelected, boolean hasFocus, int row, int column) {
    boolean isBlank = item.isBlank();

    String text = formatValue(value);
    // Blank items show no text, but the tooltip below still uses the full text; for example, a
    // blank item holding abc shows an empty cell with the tooltip abc.
    String blankText = isBlank ? "" : text;

    label.getTableCellRendererComponent(table, blankText, isSelected,
      hasFocus, row, column);

    // Text made only of whitespace clears the tooltip instead of showing an empty one.
    if (text.trim().length() > 0)
      label.setToolTipText(text);
    else
      label.setToolTipText(null);

    // Selected cells keep the selection background already set by the label.
    if (!isSelected)
      label.setBackground(isBlank ? TableEditorFactory.getBorderColor() : table.getBackground());

    label.setEnabled(item.isEnabled());

    return label;
  }

  private String formatValue(Object value) {
    Class objectClass = (value != null)
        ? value.getClass()
        : Object.class;

    return formatter.format(value, objectClass);
  }
}
