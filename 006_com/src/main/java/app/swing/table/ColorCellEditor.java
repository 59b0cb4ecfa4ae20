/*
 * Edits a color cell by showing it as an outlined color swatch and then, after the table installs
 * the editor, letting the user pick a new color from a popup menu or a chooser dialog.
 * getTableCellEditorComponent records the table, row and column and schedules updateTask; the
 * popup calls back through ColorPopupListener into selectColor or cancel. The popupOpen flag makes
 * stopCellEditing refuse while the menu is showing, and it is cleared before editing is stopped or
 * cancelled.
 */
package app.swing.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.AbstractCellEditor;
import javax.swing.JColorChooser;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

/**
 * A cell editor for color values.
 * <p>
 * Color values are shown as color icons and edited in a color popup menu or the color chooser.
 * @see ColorIcon
 */
class ColorCellEditor extends AbstractCellEditor implements ColorPopupListener, TableCellEditor {
  private CheckBoxSpec spec;
  private DefaultTableCellRenderer renderer;
  private ColorIcon colorIcon;
  private Runnable updateTask;
  private JTable table;
  private final String title;
  private int row;
  private int column;
  private EditorEnvironment formatter;
  private boolean popupOpen = false;

  /**
   * Creates a new instance.
   */
  public ColorCellEditor(CheckBoxSpec spec, EditorEnvironment formatter) {
    this.spec = spec;
    this.formatter = formatter;

    // Dialog title: the spec's default text when there is no environment, otherwise the
    // environment's text for the spec's key.
    title = formatter == null
        ? spec.getDefaultText()
        : formatter.getText(Objects.keyOf(spec));

    renderer = new DefaultTableCellRenderer();

    colorIcon = new ColorIcon(10, 10, CellSpec.defaultColor);
    colorIcon.setOutlined(true);

    updateTask = new ColorUpdateTask(this);
  }

  @Override
  public Object getCellEditorValue() {
    return colorIcon.getColor();
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value,
    boolean isSelected, int row, int column) {
    this.table = table;
    this.row = row;
    this.column = column;

    colorIcon.setColor(Objects.toColor(value));

    renderer.getTableCellRendererComponent(table, colorIcon.toString(),
      isSelected, false, row, column);

    renderer.setIcon(colorIcon);

    // Deferred with invokeLater so the task runs after the current event is finished and the table
    // has added the returned component.
    SwingUtilities.invokeLater(updateTask);

    return renderer;
  }

  /**
   * Shows the color selection menu.
   */
  void showPopup() {
    // Any of the three menu options selects the popup; otherwise a modal chooser is used, with
    // alpha support only when the spec's showAlpha entry is Boolean true.
    if (spec.hasPopupMenu() || spec.isPopup() || spec.hasSwatches()) {
      ColorMenu menu = new ColorMenu(spec, table, formatter);
      menu.setListener(this);

      Rectangle rect = table.getCellRect(row, column, true);
      // Set before showing so that stop requests made while the popup is open are refused until
      // selectColor or cancel clears it.
      popupOpen = true;
      menu.getPopupMenu().show(table, rect.x, rect.y);
    }
    else {
      Object value = spec.get("ColorOptionItem.showAlpha");
      Color color = (value instanceof Boolean) && ((Boolean) value).booleanValue()
          ? AlphaColorChooser.show(renderer, title, colorIcon.getColor())
          : JColorChooser.showDialog(renderer, title, colorIcon.getColor());

      // A null result means the dialog was cancelled; the old color is kept, but editing still
      // stops.
      if (color != null)
        colorIcon.setColor(color);

      stopCellEditing();
      focusTable();
    }
  }

  /**
   * Stops editing and forces color update.
   */
  void selectColor(JPopupMenu menu, Color color) {
    colorIcon.setColor(color);
    popupOpen = false;

    if (menu != null)
      menu.setVisible(false);

    stopCellEditing();
    focusTable();

    if (table != null && table.getValueAt(row, column) != color)
      table.setValueAt(color, row, column);
  }

  private void focusTable() {
    if (table != null && !table.hasFocus())
      table.requestFocus();
  }

  //  ColorPopupListener
  //////////////////////////////////////////////////////////////////////////////

  public void applyColor(JPopupMenu menu, Object color) {
    selectColor(menu, (Color) color);
  }

  public void cancel() {
    popupOpen = false;
    cancelCellEditing();

    focusTable();
  }

  @Override
  public boolean stopCellEditing() {
    if (popupOpen)
      return false;

    return super.stopCellEditing();
  }

  @Override
  public void cancelCellEditing() {
    popupOpen = false;
    super.cancelCellEditing();
  }
}
