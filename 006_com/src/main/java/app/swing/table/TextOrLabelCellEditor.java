/*
 * Edits a text cell in one of two modes: single-line strings and null go into an editable text
 * field inside a FileChooserPanel, while multiline strings and other values are shown read-only in
 * a label. For multiline strings a MultiLineOpenTask is queued to run after the editor is
 * installed, and the browse button triggers MultiLineOpenAction. showingLabel is set only for
 * multiline strings, and it decides whether getCellEditorValue and stopCellEditing use the stored
 * value or the field text.
 */
package app.swing.table;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * A text editor for tables which shows multiline strings as a label.
 * @see DialogEditor
 */
class TextOrLabelCellEditor extends DialogEditor {
  private JLabel label;
  private FileChooserPanel textPanel;
  private boolean showingLabel;

  /**
   * Creates a new instance.
   */
  public TextOrLabelCellEditor(TableEditorFactory factory) {
    super(factory);

    showingLabel = false;

    textPanel = new FileChooserPanel();
    label = new JLabel();

    textPanel.getBrowseButton().addActionListener(new MultiLineOpenAction(this));
    textPanel.getTextField().addActionListener(new MultiLineOkAction(this, factory));
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value,
    boolean isSelected, int row, int column) {
    this.table = table;
    showingLabel = false;

    if ((value instanceof String) || (value == null)) {
      // Blank content always edits as an empty string, whatever the cell value.
      String text = content.isBlank() ? "" : formatValue(value);
      // A string counts as multiline if it contains a newline; for example, a string with a line
      // break between a and b goes to the label, while ab goes to the text field.
      if (!isMultiline(value)) {
        textPanel.getTextField().setText(text);

        if (shouldSelectAllOnFocus() && textPanel.getTextField().isEditable())
          textPanel.getTextField().selectAll();

        textPanel.getTextField().setFont(table.getFont());
        textPanel.getTextField().setBackground(table.getBackground());

        table.repaint(table.getCellRect(row, column, false));

        return textPanel;
      }
      else {
        label.setFont(table.getFont());
        label.setBackground(table.getBackground());

        table.repaint(table.getCellRect(row, column, false));

        label.setText(text);
        showingLabel = true;

        SwingUtilities.invokeLater(new MultiLineOpenTask(this));

        return label;
      }
    }
    else {
      label.setText(formatValue(value));
      label.setFont(table.getFont());
      label.setBackground(table.getBackground());

      table.repaint(table.getCellRect(row, column, false));

      return label;
    }
  }

  private boolean isMultiline(Object value) {
    return (value != null) && (value instanceof String) && (((String) value).indexOf('\n') >= 0);
  }

  @Override
  void setValue(Object value) {
    super.setValue(value);

    String text = formatValue(value);
    // Keeps the text field in step with the stored value after it is set.
    textPanel.getTextField().setText(text);
  }

  @Override
  public boolean stopCellEditing() {
    content.validateValue(value);

    // In text mode the field text must pass isValid, or editing continues; in label mode the value
    // already set is committed as it is.
    if (!showingLabel) {
      String text = textPanel.getTextField().getText();

      if (!isValid(text))
        return false;

      value = text;
    }

    return commit();
  }

  @Override
  public void setContent(DialogContent content) {
    super.setContent(content);

    // Blank content starts with an empty string as its value.
    if (content.isBlank())
      value = "";
  }

  @Override
  public Object getCellEditorValue() {
    return showingLabel ? value : textPanel.getTextField().getText();
  }

  private boolean shouldSelectAllOnFocus() {
    CellSpec spec = content.getSpec();
    if (spec == null)
      return false;

    Object value = spec.get("ItemEditor.selectTextOnFocusGained");
    return Boolean.TRUE.equals(value);
  }

  static FileChooserPanel getTextPanel(TextOrLabelCellEditor editor) {
    return editor.textPanel;
  }
}
