/*
 * Match-filter panel that offers every Mode and puts the NON_NULL and NULL buttons first, each on
 * its own spanning row, before the superclass lays out the remaining fields.
 */
package com.zendeno.frontend.filter.value;

import com.welneria.framework.gui.RadioButtonGroup;

public class NullCheckEditor extends AbstractMatchFilterPanel {

    public NullCheckEditor(FilterHost host) {
        super(host);
    }

    @Override
    protected Mode[] modes() {
        return Mode.values();
    }

    @Override
    protected void layoutFields() {
        RadioButtonGroup modeSelector = getModeSelector();
        add(modeSelector.getButton(Mode.NON_NULL), "spanx");
        add(modeSelector.getButton(Mode.NULL), "spanx");
        super.layoutFields();
    }
    
}
