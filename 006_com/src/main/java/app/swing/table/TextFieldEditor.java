/*
 * Text-field cell editor. Enter commits the typed text as its value, and setEditMode switches the
 * field between its modified look and its normal look.
 */
package app.swing.table;

import java.util.Map;

import javax.swing.JTextField;

class TextFieldEditor extends AbstractFieldEditor {
  public TextFieldEditor(CellSpec spec, Map context) {
    // The int from readSecondInt goes to JTextField(int), so it sets the field's column count.
    this(spec, context,
            new JTextField(readSecondInt(spec, context)));
  }

  TextFieldEditor(CellSpec spec, Map context, JTextField textField) {
    super(spec, context, textField);
    textField.addKeyListener(new EnterKeyListener2(this, textField));
  }

  public void setEditMode(boolean editMode) {
    // Work and listener notification happen only when the mode actually changes. Entering edit
    // mode paints the modified background and empties the field. Leaving it restores the active or
    // inactive background depending on whether the editor is enabled.
    if (isModified() != editMode) {
      boolean oldValue = this.modified;
      this.modified = editMode;
      if (editMode) {
        textComponent.setBackground(ColorUtil.getModifiedBackground());
        textComponent.setText("");
      } else {
        textComponent.setBackground(
                isEnabled() ? ColorUtil.getUIColor("TextField.background")
                        : ColorUtil.getUIColor("TextField.inactiveBackground"));
      }
      fireModifiedChanged(oldValue, editMode);
    }
  }
}
