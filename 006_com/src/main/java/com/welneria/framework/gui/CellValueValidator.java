package com.welneria.framework.gui;

/**
 * Validates values entered in a TextFieldCellEditor2.
 *
 */
public interface CellValueValidator {
	/**
	 * Whether the new value can be applied to the context.
	 * @param editor the invoking editor.
	 * @param value the new editor value to be validated.
	 * @param currentValue the original value before editing / replacing.
	 * @return true, if the value can be used.
	 */
	boolean validate(TextFieldCellEditor2 editor, String value, Object currentValue);
}
