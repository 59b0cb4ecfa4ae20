/*
 * Limits a text component to text that parses as the chosen Number class. Each insert or replace
 * is first applied to a copy of the current text, and only an edit whose result parses reaches the
 * document. Any other edit is dropped with a beep.
 */
package com.welneria.framework.gui;

import java.awt.Toolkit;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

/** Restricts a text component to accept only numbers using a DocumentFilter. */
public class NumericDocumentFilter extends DocumentFilter {

	private Class<? extends Number> numberType;
	private boolean allowEmpty;
	private boolean allowMinus;

	public static void install(JTextComponent component, Class<? extends Number> numberType, boolean allowEmpty, boolean allowMinus) {
		AbstractDocument doc = (AbstractDocument)component.getDocument();
		doc.setDocumentFilter(new NumericDocumentFilter(numberType, allowEmpty, allowMinus));
	}

	public NumericDocumentFilter(Class<? extends Number> numberType, boolean allowEmpty, boolean allowMinus) {
		this.numberType = numberType;
		this.allowEmpty = allowEmpty;
		this.allowMinus = allowMinus;
		// An unsupported class, such as BigDecimal, makes isValidNumber throw
		// IllegalStateException here at construction rather than on the first keystroke.
		isValidNumber("0"); // Fails early for unsupported number classes
	}

	@Override
	public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
		StringBuilder sb = currentText(fb);
		sb.insert(offset, string);
		// With Integer and the text "12", inserting "a" at offset 2 gives "12a", which fails to
		// parse, so the edit beeps; inserting "3" gives "123", which is kept.
		if (isValidNumber(sb.toString())) {
			super.insertString(fb, offset, string, attr);
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	@Override
	public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
		StringBuilder sb = currentText(fb);
		sb.replace(offset, offset + length, text);
		if (isValidNumber(sb.toString())) {
			super.replace(fb, offset, length, text, attrs);
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	private StringBuilder currentText(FilterBypass fb) throws BadLocationException {
		Document doc = fb.getDocument();
		StringBuilder sb = new StringBuilder();
		sb.append(doc.getText(0, doc.getLength()));
		return sb;
	}

	private boolean isValidNumber(String string) {
		// A lone "-" or empty text would not parse, so these flags let the user pass through those
		// states while typing or clearing. Without allowEmpty, deleting the last character is
		// rejected.
		if (string.equals("-") && allowMinus) {
			return true;
		} else if (string.isEmpty() && allowEmpty) {
			return true;
		}
		try {
			if (numberType == Double.class) {
				Double.parseDouble(string);
			} else if (numberType == Float.class) {
				Float.parseFloat(string);
			} else if (numberType == Long.class) {
				Long.parseLong(string);
			} else if (numberType == Integer.class) {
				Integer.parseInt(string);
			} else if (numberType == Short.class) {
				Short.parseShort(string);
			} else if (numberType == Byte.class) {
				// The parse itself enforces the range: with Byte, "127" passes, while "128" throws
				// NumberFormatException and is rejected.
				Byte.parseByte(string);
			} else {
				throw new IllegalStateException("Value class " + numberType + " not supported");
			}
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

}
