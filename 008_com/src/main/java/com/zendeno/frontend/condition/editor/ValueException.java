/*
 * Checked exception for invalid editor input, carrying the Swing component whose text failed
 * validation with the message.
 */
package com.zendeno.frontend.condition.editor;

import javax.swing.JComponent;

public class ValueException extends Exception {
    private JComponent component;

    public ValueException(String message, JComponent component) {
        super(message);
        this.component = component;
    }
    
    public JComponent getComponent() {
        return component;
    }
}
