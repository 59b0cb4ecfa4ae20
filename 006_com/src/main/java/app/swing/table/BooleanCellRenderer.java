/*
 * Renders a cell's value as one reused check box whose checked, enabled and color state are set on
 * each call from the value and the current DialogContent. Selected cells take the table's
 * selection colors; unselected cells take the table colors, except blank items, whose background
 * is the border color.
 */
package app.swing.table;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * A boolean value renderer for table cells which always shows the value as a check-box.
 */
class BooleanCellRenderer implements ContentHolder, TableCellRenderer {
  /**
   * One check box is shared by every cell this renderer paints, so each call must reset all of its
   * state before returning it.
   */
  private JCheckBox checkBox;
  private DialogContent item;

  /**
   * Creates a new instance.
   */
  public BooleanCellRenderer() {
    checkBox = new JCheckBox();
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
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    if (isSelected) {

      checkBox.setForeground(table.getSelectionForeground());
      checkBox.setBackground(table.getSelectionBackground());

      checkBox.setSelected(Objects.toBoolean(value));
      checkBox.setEnabled(item.isEnabled());

      return checkBox;
    }

    if (item.isBlank()) {
      checkBox.setForeground(table.getForeground());
      checkBox.setBackground(TableEditorFactory.getBorderColor());
    }
    else {
      checkBox.setForeground(table.getForeground());
      checkBox.setBackground(table.getBackground());
    }

    checkBox.setSelected(Objects.toBoolean(value));
    checkBox.setEnabled(item.isEnabled());

    return checkBox;
  }
}
