/*
 * Checked validation error that carries the component whose input failed, so a caller can point
 * the user at it.
 */
package com.zendeno.frontend.filter.value.editor;

import javax.swing.JComponent;

public class ValueEditException extends Exception {
    
    private JComponent component;

    public ValueEditException(String message, JComponent component) {
        super(message);
        this.component = component;
    }

    public JComponent getComponent() {
        return component;
    }
    
}
