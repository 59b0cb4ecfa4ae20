package com.welneria.framework.gui;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field that accepts only digits; typed or pasted text with other characters is dropped.
 */
public class NumberTextField extends JTextField {

	public NumberTextField(int columns) {
		super(columns);
		((AbstractDocument)getDocument()).setDocumentFilter(new DigitFilter());
	}

	private static class DigitFilter extends DocumentFilter {
		@Override
		public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
			if (isDigits(text)) {
				super.insertString(fb, offset, text, attr);
			}
		}

		@Override
		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
			if (isDigits(text)) {
				super.replace(fb, offset, length, text, attrs);
			}
		}

		private static boolean isDigits(String text) {
			return text == null || text.chars().allMatch(Character::isDigit);
		}
	}
}
