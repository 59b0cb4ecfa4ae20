/*
 * Text condition panel for an object's toString() result; it places the shared text row in a
 * single MigLayout row and changes only the label text.
 */
package com.zendeno.frontend.condition;

import net.miginfocom.swing.MigLayout;

/**
 * Panel with UI elements to prompt for a toString value condition.
 */
public class ToStringFilter extends TextFilterBase {

    public ToStringFilter(FilterChangeListener listener) {
        super(listener);
    }

    @Override
    protected void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap",
                                getColumnConstraints(),
                                "[]"));
        layoutRow();
    }

    @Override
    protected String getValueLabel() {
        return "toString() value";
    }
}
