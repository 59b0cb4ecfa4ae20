/*
 * Checked validation failure that carries a user-facing message and the input component the
 * message refers to.
 */
package com.zendeno.frontend.valueeditor.editor;

import javax.swing.JComponent;

public class EditorException extends Exception {
    private JComponent component;

    public EditorException(String message, JComponent component) {
        super(message);
        this.component = component;
    }

    public JComponent getComponent() {
        return component;
    }
}
