/*
 * Checked exception that carries a user message and the editor component whose input failed
 * validation.
 */
package com.zendeno.frontend.filter.range.value;

import javax.swing.JComponent;

public class ValidationException extends Exception {
    private JComponent component;

    public ValidationException(String message, JComponent component) {
        super(message);
        this.component = component;
    }
    
    public JComponent getComponent() {
        return component;
    }
}
