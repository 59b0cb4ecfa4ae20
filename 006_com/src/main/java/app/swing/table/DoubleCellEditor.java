/*
 * Edits decimal numbers in a text field whose document limits input to a locale-specific number
 * pattern, and parses the committed text back to a Number within the spec's bounds. setContent
 * must run before a non-empty edit is stopped, because it builds the formatter from the spec's
 * minimum, maximum and locale.
 */
package app.swing.table;

import java.awt.Component;
import java.math.BigDecimal;
import java.util.Locale;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * A cell editor for double values.
 */
class DoubleCellEditor extends DefaultCellEditor implements ContentHolder {
  private Number value;
  private DialogContent item;
  private DecimalFormatter formatter;
  private NumberFormatter2 document;

  /**
   * Creates a new instance.
   */
  public DoubleCellEditor(NumberFormatter2 aDoc) {
    super(new JTextField());

    JTextField field = (JTextField) editorComponent;
    field.setDocument(aDoc);
    // TextFieldEditorDelegate replaces DefaultCellEditor's own delegate, so value transfer between
    // the cell and the field goes through it.
    delegate = new TextFieldEditorDelegate(this, field);

    document = aDoc;
    value = null;

    item = null;
    formatter = null;
  }

  @Override
  public DialogContent getContent() {
    return item;
  }

  @Override
  public void setContent(DialogContent item) {
    this.item = item;

    CellSpec spec = item.getSpec();

    Object minValue = spec.get(EditorKeys.minimumKey);
    Object maxValue = spec.get(EditorKeys.maximumKey);

    // Only Double bounds are used; any other type falls back to the formatter's defaults. Going
    // through toString keeps the decimal text, so 0.1 becomes exactly 0.1 rather than its binary
    // expansion.
    BigDecimal minimum = (minValue instanceof Double)
        ? new BigDecimal(minValue.toString())
        : DecimalFormatter.defaultMinimum;

    BigDecimal maximum = (maxValue instanceof Double)
        ? new BigDecimal(maxValue.toString())
        : DecimalFormatter.defaultMaximum;

    Locale locale = (Locale) spec.get(EditorKeys.localeKey);
    formatter = new DecimalFormatter(locale, minimum, maximum);

    document.setPattern(NumberFormatter2.patternFor(locale));
  }

  @Override
  public Object getCellEditorValue() {
    return value;
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value,
    boolean isSelected,
    int row, int column) {
    this.value = (Number) value;
    return super.getTableCellEditorComponent(table, value, isSelected, row, column);
  }

  @Override
  public boolean stopCellEditing() {
    String string = (String) super.getCellEditorValue();
    // Empty text skips parsing, so value stays the number that was in the cell when editing began.
    if (string == null || string.length() == 0)
      return super.stopCellEditing();

    try {
      value = formatter.parse(string);
    }
    catch (NumberFormatException e) {
    }

    return super.stopCellEditing();
  }

  static DecimalFormatter getFormatter(DoubleCellEditor editor) {
    return editor.formatter;
  }
}
