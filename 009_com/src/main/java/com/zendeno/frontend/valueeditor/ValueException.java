/*
 * Checked exception carrying a validation message and the editor component whose input was
 * rejected.
 */
package com.zendeno.frontend.valueeditor;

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
