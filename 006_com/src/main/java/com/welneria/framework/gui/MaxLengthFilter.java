package com.welneria.framework.gui;

import java.awt.Toolkit;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

/** Restricts the length of a text component. */
public class MaxLengthFilter extends DocumentFilter {
	
	/**
	 * The limit is counted in characters of the whole document, not per edit.
	 */
	private int maxLength;

	/**
	 * Installs a max length filter on the given text component.
	 * @param textComponent any text component (text field, area, etc.)
	 * @param maxLength the maximum length of allowed text in the given text component.
	 */
	public static void install(JTextComponent textComponent, int maxLength) {
		// Throws ClassCastException if the component's document is not an AbstractDocument.
		AbstractDocument filterDocument = (AbstractDocument) textComponent.getDocument();
		filterDocument.setDocumentFilter(new MaxLengthFilter(maxLength));
	}
	
	/**
	 * Creates a new max length filter that allows up to {@code maxLength} characters.
	 * 
	 * @param maxLength the maximum length of allowed text (characters).
	 */
	public MaxLengthFilter(int maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	public void insertString(DocumentFilter.FilterBypass filterBypass, int offset, String toInsert,
			AttributeSet attributeSet) throws BadLocationException {
		
		// Beeps and inserts nothing if the insertion would exceed the limit. Nothing is cut short.
		// toInsert must not be null.
		if (filterBypass.getDocument().getLength() + toInsert.length() <= maxLength) {
			super.insertString(filterBypass, offset, toInsert, attributeSet);
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	@Override
	public void replace(DocumentFilter.FilterBypass filterBypass, int offset, int length, String toInsert,
			AttributeSet attributeSet) throws BadLocationException {
		
		// This is the resulting length, not a difference. For example, 10 chars replacing 3 of 10
		// with 5 gives 12.
		int diff = filterBypass.getDocument().getLength() + toInsert.length() - length;
		if (diff <= maxLength) {
			super.replace(filterBypass, offset, length, toInsert, attributeSet);
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
	}
}
