/*
 * Numeric filter editor that hands the value type it was built with to a NumberValueEditor, so one
 * class serves every number type.
 */
package com.zendeno.frontend.filter.value;

import com.zendeno.frontend.filter.value.editor.NumberValueEditor;
import com.zendeno.frontend.filter.value.editor.ValueEditor;

public class NumericFilterPanel extends ValueFilterEditor{

    public NumericFilterPanel(ValueType type, FilterHost owner) {
        super(owner, type);
    }

    @Override
    protected ValueEditor createEditor() {
        return new NumberValueEditor(getValueType());
    }
}
