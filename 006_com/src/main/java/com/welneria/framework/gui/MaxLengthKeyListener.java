/*
 * Key listener for a FilteredTextField: each typed character is checked against the field's
 * allowed set and its length cap, and a rejected character causes a beep and is consumed.
 */
package com.welneria.framework.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class MaxLengthKeyListener extends KeyAdapter {
	final int maxLength;
	final FilteredTextField textField;

	MaxLengthKeyListener(FilteredTextField x, int i) {
		textField = x;
		maxLength = i;
	}

	public void keyTyped(KeyEvent e) {
		char nextChar = e.getKeyChar();
		if (nextChar == KeyEvent.VK_BACK_SPACE || nextChar == KeyEvent.VK_DELETE)
			return;
		boolean allow = (nextChar >= textField.minChar && nextChar <= textField.maxChar) || (textField.allowDecimal && nextChar == '.') || (textField.allowUnderscore && nextChar == '_');
		if (textField.allowSingleDecimal)
			allow |= (nextChar == '.' && textField.getText().indexOf('.') == -1);
		// For example, with maxLength 3 and text "123", a fourth digit is rejected unless some
		// text is selected.
		if (textField.getSelectedText() == null) {
			// Only worry about maxLength if there's no selection.
			allow &= (textField.getText().length() < maxLength);
		}

		if (!allow) {
			textField.getToolkit().beep();
			e.consume();
		}
	}
}
