/*
 * A document filter that refuses, with a beep, any insert or replace that would make the document
 * longer than maxLength characters; edits that fit pass through unchanged. install attaches it to
 * a text component's document, which must be an AbstractDocument for the cast.
 */
package com.welneria.framework.gui;

import java.awt.Toolkit;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

public class TextLengthFilter extends DocumentFilter {

    private int maxLength;

    public static void install(JTextComponent component, int maxLength) {

        Document document = component.getDocument();
        ((AbstractDocument) document).setDocumentFilter(new TextLengthFilter(maxLength));
    }

    public TextLengthFilter(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public void insertString(FilterBypass fb, int offset, String string,
            AttributeSet attr) throws BadLocationException {

        Document doc = fb.getDocument();

        int currentLength = doc.getLength();
        // The whole insert is refused rather than cut short: with a limit of 10 and 8 characters
        // present, inserting "abc" gives 1 over the limit and nothing is added.
        int overLimit = (currentLength + string.length())
                - maxLength;
        if (overLimit <= 0) {
            super.insertString(fb, offset, string, attr);
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text,
            AttributeSet attrs) throws BadLocationException {

        Document doc = fb.getDocument();

        int currentLength = doc.getLength();
        // Replaced characters are subtracted: with a limit of 10, a full document and 3 characters
        // selected, typing "abcd" gives 10+4-3-10 = 1 and is refused, while "abc" gives 0 and is
        // accepted.
        int overLimit = (currentLength + text.length()) - length - maxLength;
        if (overLimit <= 0) {
            super.replace(fb, offset, length, text, attrs);
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
