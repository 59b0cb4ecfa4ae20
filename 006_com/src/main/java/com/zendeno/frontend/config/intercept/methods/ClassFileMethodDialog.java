/*
 * Specializes the method selection dialog to list methods read from class files, drawing each
 * entry with the class-file method renderer.
 */
package com.zendeno.frontend.config.intercept.methods;

import javax.swing.ListCellRenderer;

public class ClassFileMethodDialog extends MethodSelectionDialog {

    public ClassFileMethodDialog(MethodSelectionHost host, boolean allowAll) {
        super(host, allowAll);
    }

    @Override
    protected ListCellRenderer createRenderer() {
        return new ClassFileMethodRenderer();
    }

}
