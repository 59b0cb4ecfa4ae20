package com.welneria.framework.gui;

import com.welneria.framework.common.FieldState;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * A text field in a panel that shows a prompt text while the field is empty. The prompt is the
 * look and feel's placeholder text, so it can be switched off where a container shows its own.
 * Border and focus requests go to the embedded text field.
 */
public abstract class PromptField extends JPanel {
    private static final String PLACEHOLDER_PROPERTY = "JTextField.placeholderText";

    private final JTextField textField;
    private final String promptText;

    protected PromptField(JTextField textField, String promptText) {
        super(new BorderLayout());
        this.textField = textField;
        this.promptText = promptText;
        setOpaque(false);
        add(textField, BorderLayout.CENTER);
        setPromptEnabled(true);
    }

    public JTextField getTextField() {
        return textField;
    }

    public void setPromptEnabled(boolean enabled) {
        textField.putClientProperty(PLACEHOLDER_PROPERTY, enabled ? promptText : null);
    }

    /**
     * The listener is called when Enter is pressed in the field.
     */
    public void onAction(ActionListener listener) {
        textField.addActionListener(listener);
    }

    public FieldState getState() {
        return textField.getText().isEmpty() ? FieldState.EMPTY : FieldState.FILLED;
    }

    public String getText() {
        return textField.getText();
    }

    public void setText(String text) {
        textField.setText(text);
    }

    @Override
    public void setBorder(Border border) {
        // The panel's own constructor sets a border before the field exists.
        if (textField == null) {
            super.setBorder(border);
        } else {
            textField.setBorder(border);
        }
    }

    @Override
    public boolean requestFocusInWindow() {
        return textField.requestFocusInWindow();
    }

    /**
     * A plain text field without a prompt.
     */
    public static class Basic extends PromptField {
        public Basic() {
            super(new JTextField(), null);
        }
    }
}
