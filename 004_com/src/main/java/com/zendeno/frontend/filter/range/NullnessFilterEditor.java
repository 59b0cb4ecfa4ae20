/*
 * Value filter panel that offers all input types, with the NON_NULL and NULL options on their own
 * spanning rows above the inherited fields.
 */
package com.zendeno.frontend.filter.range;

import com.welneria.framework.gui.OptionSelector;

public class NullnessFilterEditor extends ValueFilterPanel {
    public NullnessFilterEditor(FilterHost filterHost) {
        super(filterHost);
    }

    @Override
    protected InputType[] inputTypes() {
        return InputType.values();
    }

    @Override
    protected void addFields() {
        OptionSelector typeSelector = getTypeSelector();
        add(typeSelector.optionFor(InputType.NON_NULL), "spanx");
        add(typeSelector.optionFor(InputType.NULL), "spanx");
        super.addFields();
    }
}
