/*
 * Editor delegate for TextFieldCellEditor2 that loads the cell value into a text field, returns
 * the field's text as the edited value, and refuses to stop editing while the validator rejects
 * that text.
 */
package com.welneria.framework.gui;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

class FieldEditorDelegate extends DefaultCellEditor.EditorDelegate {
	final JTextField field;
	final CellValueValidator validator;
	final TextFieldCellEditor2 owner;

	FieldEditorDelegate(TextFieldCellEditor2 owner, JTextField field, CellValueValidator validator) {
		// EditorDelegate is an inner class of DefaultCellEditor, so it needs the owning editor as
		// its outer instance.
		owner.super();
		this.owner = owner;
		this.field = field;
		this.validator = validator;
	}

	@Override
	public void setValue(Object value) {
		owner.value = value;
		field.setText((value != null) ? value.toString() : "");
		requestFocusLater();
	}

	@Override
	public Object getCellEditorValue() {
		return field.getText();
	}

	@Override
	public boolean stopCellEditing() {
		// On rejection editing stays open, the owner is marked invalid and focus goes back to the
		// field.
		if (validator != null && !validator.validate(owner, field.getText(), owner.value)) {
			owner.invalid = true;
			requestFocusLater();
			return false;
		}
		owner.invalid = false;
		owner.fireEditingStopped();
		return true;
	}

	@Override
	public void cancelCellEditing() {
		owner.invalid = false;
		super.cancelCellEditing();
	}

	private void requestFocusLater() {
		// moves the focus back into the text field once pending events are processed
		SwingUtilities.invokeLater(new FocusRequestTask(this));
	}
}
