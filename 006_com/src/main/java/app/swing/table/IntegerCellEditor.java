/*
 * Edits integer cells in a text field backed by a RestrictedDocument, and on commit parses the
 * text with an IntegerValidator bounded by the spec's minimum and maximum. setContent must be
 * called before a non-empty edit is stopped, since it creates the validator.
 */
package app.swing.table;

import java.awt.Component;
import java.math.BigInteger;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * An integer editor for tables.
 */
class IntegerCellEditor extends DefaultCellEditor implements ContentHolder {
  private Number value;
  private DialogContent item;
  private IntegerValidator validator;

  /**
   * Creates a new instance.
   */
  public IntegerCellEditor() {
    super(new JTextField());

    RestrictedDocument doc = new RestrictedDocument();
    ((JTextField) getComponent()).setDocument(doc);

    value = null;
    item = null;
  }

  @Override
  public DialogContent getContent() {
    return item;
  }

  @Override
  public void setContent(DialogContent item) {
    this.item = item;

    CellSpec spec = item.getSpec();

    Object minValue = spec.get(EditorModel.minimumKey);
    Object maxValue = spec.get(EditorModel.maximumKey);

    // Bounds are taken only when the spec holds Integer values; other types fall back to the
    // validator's defaults.
    BigInteger minimum = (minValue instanceof Integer)
        ? new BigInteger(minValue.toString())
        : IntegerValidator.defaultMinimum;

    BigInteger maximum = (maxValue instanceof Integer)
        ? new BigInteger(maxValue.toString())
        : IntegerValidator.defaultMaximum;

    validator = new IntegerValidator(minimum, maximum);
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
    String text = (String) super.getCellEditorValue();
    if (text == null || text.length() == 0)
      return super.stopCellEditing();

    try {
      // If parsing throws NumberFormatException, value keeps the number from the start of the
      // edit, so the cell is written back unchanged.
      value = validator.parse(text);
    }
    catch (NumberFormatException e) {
    }

    return super.stopCellEditing();
  }
}
