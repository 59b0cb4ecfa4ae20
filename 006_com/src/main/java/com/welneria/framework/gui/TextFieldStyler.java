package com.welneria.framework.gui;

import com.install4j.runtime.beans.LazyUiManagerColor;
import com.jidesoft.swing.LabeledTextField;

import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Gives composite text fields (a label, a text field and a button in one panel) the look of a
 * plain text field: the text field's background under the whole panel, the focus of the text
 * field, and a hint drawn in the disabled text color.
 */
public class TextFieldStyler {

    /** Shows the hint in the look and feel's color for inactive text. */
    public static void installHintLabel(LabeledTextField field, JLabel hintLabel) {
        if (hintLabel != null) {
            hintLabel.setForeground(new LazyUiManagerColor("TextField.inactiveForeground"));
            hintLabel.setOpaque(false);
        }
        field.setOpaque(false);
    }

    /** Fills the whole field with the background of its text field. */
    public static void paintBackground(Graphics g, LabeledTextField field) {
        JTextField textField = field.getTextField();
        g.setColor(textField != null && textField.getBackground() != null ? textField.getBackground() : field.getBackground());
        g.fillRect(0, 0, field.getWidth(), field.getHeight());
    }

    /** Whether the field's text field holds the keyboard focus. */
    public static boolean hasFocus(LabeledTextField field) {
        JTextField textField = field.getTextField();
        return textField != null ? textField.isFocusOwner() : field.isFocusOwner();
    }

    /** Lets no more than the given number of characters into the field. */
    public static void limitLength(JTextField textField, int maxLength) {
        ((AbstractDocument) textField.getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
                replace(fb, offset, 0, text, attr);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                int room = maxLength - (fb.getDocument().getLength() - length);
                if (text != null && text.length() > room) {
                    text = text.substring(0, Math.max(0, room));
                }
                super.replace(fb, offset, length, text, attrs);
            }
        });
    }

    private TextFieldStyler() {
    }
}
