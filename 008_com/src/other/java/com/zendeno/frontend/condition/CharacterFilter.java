package com.zendeno.frontend.condition;

import com.zendeno.frontend.condition.editor.CharacterEditor;
import com.zendeno.frontend.condition.editor.ValueEditor;

/**
 * Panel with UI elements to prompt for a character range.
 */
public class CharacterFilter extends RangeFilter {

    public CharacterFilter(FilterChangeListener listener) {
        super(listener, ValueType.CHARACTER);
    }

    @Override
    protected ValueEditor createEditor() {
        // The value type is fixed to CHARACTER, so its character bounds apply for the one-sided
        // operators.
        return new CharacterEditor();
    }
}
