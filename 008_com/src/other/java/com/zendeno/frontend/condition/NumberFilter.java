package com.zendeno.frontend.condition;

import com.zendeno.frontend.condition.editor.NumberEditor;
import com.zendeno.frontend.condition.editor.ValueEditor;

/**
 * Panel with UI elements to prompt for a numeric value.
 */
public class NumberFilter extends RangeFilter {

    public NumberFilter(ValueType type, FilterChangeListener listener) {
        super(listener, type);
    }

    @Override
    protected ValueEditor createEditor() {
        return new NumberEditor(getValueType());
    }
}
