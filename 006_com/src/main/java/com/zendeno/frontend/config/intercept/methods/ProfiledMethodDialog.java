/*
 * Specializes the method selection dialog for methods recorded by the profiling session, drawing
 * each with the profiled-method renderer.
 */
package com.zendeno.frontend.config.intercept.methods;

import javax.swing.ListCellRenderer;

public class ProfiledMethodDialog extends MethodSelectionDialog {

    public ProfiledMethodDialog(MethodSelectionHost host, boolean allowAll) {
        super(host, allowAll);
    }

    @Override
    protected ListCellRenderer createRenderer() {
        return new ProfiledMethodRenderer();
    }

}
