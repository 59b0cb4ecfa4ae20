/*
 * Caps a document's length. install() sets this as the document's filter, and each insert or
 * replace is checked against the length it would produce; an edit that exceeds the cap is dropped
 * whole with a beep rather than truncated.
 */
package com.welneria.framework.gui;

import java.awt.Toolkit;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

/** Restricts a text component to a maximum character length.  New characters will not be accepted once the maximum is reached. */
public class MaxLengthDocumentFilter extends DocumentFilter {

	private int maxLength;

	public static void install(JTextComponent component, int maxLength) {
		// The cast throws ClassCastException if the component's document is not an
		// AbstractDocument.
		AbstractDocument doc = (AbstractDocument)component.getDocument();
		doc.setDocumentFilter(new MaxLengthDocumentFilter(maxLength));
	}

	public MaxLengthDocumentFilter(int maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
		if (fb.getDocument().getLength() + string.length() <= maxLength) {
			super.insertString(fb, offset, string, attr);
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	@Override
	public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
		// The replaced span is subtracted because it is removed. For example, with maxLength 5 and
		// "abcde", replacing 2 selected characters with "xy" gives 5 - 2 + 2 = 5, which is
		// accepted.
		if (fb.getDocument().getLength() + text.length() - length <= maxLength) {
			super.replace(fb, offset, length, text, attrs);
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
	}

}
