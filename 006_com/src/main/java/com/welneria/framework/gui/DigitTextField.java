package com.welneria.framework.gui;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field for numbers: only digits, and a decimal point if allowed, can be typed or pasted
 * into it.
 */
public class DigitTextField extends JTextField {

    private boolean decimalAllowed;

    public DigitTextField(int columns) {
        super(columns);
        ((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String text, AttributeSet attributes) throws BadLocationException {
                super.insertString(fb, offset, digitsOf(text), attributes);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attributes) throws BadLocationException {
                super.replace(fb, offset, length, digitsOf(text), attributes);
            }
        });
    }

    private String digitsOf(String text) {
        return text == null ? null : text.replaceAll(decimalAllowed ? "[^0-9.]" : "[^0-9]", "");
    }

    /**
     * Whether a decimal point can be entered as well.
     */
    public void setDecimalAllowed(boolean decimalAllowed) {
        this.decimalAllowed = decimalAllowed;
    }

    public void setAllowDecimal(boolean decimalAllowed) {
        setDecimalAllowed(decimalAllowed);
    }
}
