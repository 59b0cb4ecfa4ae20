/*
 * Caps a document's total length. setMaxLength installs the filter on a component whose document
 * must be an AbstractDocument. Any edit that would exceed the cap is dropped whole with a beep
 * rather than truncated.
 */
package com.welneria.framework.gui;

import java.awt.Toolkit;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

public class MaxLengthFilter extends DocumentFilter {

    public static void setMaxLength(JTextComponent component, int maxLength) {
        ((AbstractDocument)component.getDocument()).
            setDocumentFilter(new MaxLengthFilter(maxLength));
    }

    private int maxLength;

    public MaxLengthFilter(int maxLength) {
        this.maxLength = maxLength;
    }

    public void insertString(FilterBypass bypass, int offset,
            String text, AttributeSet attributes) throws BadLocationException {
        // Example: with 8 characters and a cap of 10, inserting "abc" would give 11, so nothing is
        // inserted.
        if (bypass.getDocument().getLength() + text.length() <= maxLength) {
            super.insertString(bypass, offset, text, attributes);
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    public void replace(FilterBypass bypass, int offset, int length,
            String text, AttributeSet attributes) throws BadLocationException {
        // Counts the net change: with 10 characters and a cap of 10, replacing 3 selected
        // characters with "xy" gives 9 and is allowed.
        if ((bypass.getDocument().getLength() + text.length() - length) <= maxLength) {
            super.replace(bypass, offset, length, text, attributes);
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

}
