package com.welneria.framework.gui.text;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A field for a host name or address; whitespace, which no host name contains, is dropped from
 * typed and pasted text.
 */
public class AddressField extends JTextField {

	public AddressField() {
		((AbstractDocument)getDocument()).setDocumentFilter(new DocumentFilter() {
			@Override
			public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
				super.insertString(fb, offset, strip(text), attr);
			}

			@Override
			public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
				super.replace(fb, offset, length, strip(text), attrs);
			}
		});
	}

	private static String strip(String text) {
		return text == null ? null : text.replaceAll("\\s", "");
	}
}
