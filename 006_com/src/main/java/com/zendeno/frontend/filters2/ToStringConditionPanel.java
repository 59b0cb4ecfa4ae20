/*
 * A StringFilterPanel labelled for the toString() value, laid out with zero insets and wrapping,
 * using the superclass's column constraints, before delegating to layoutComponents2.
 */
package com.zendeno.frontend.filters2;

import net.miginfocom.swing.MigLayout;

public class ToStringConditionPanel extends StringFilterPanel {
    public ToStringConditionPanel(ConditionHost host) {
        super(host);
    }

    protected void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap", getLayoutConstraints(), "[]"));

        layoutComponents2();
    }

    protected String getLabelText() {
        return "toString() value";
    }
}
