/*
 * Character filter editor that fixes its value type to CHARACTER and edits it with a
 * CharacterValueEditor.
 */
package com.zendeno.frontend.filter.value;

import com.zendeno.frontend.filter.value.editor.CharacterValueEditor;
import com.zendeno.frontend.filter.value.editor.ValueEditor;

public class CharacterFilterPanel extends ValueFilterEditor{

    public CharacterFilterPanel(FilterHost owner) {
        super(owner, ValueType.CHARACTER);
    }

    @Override
    protected ValueEditor createEditor() {
        return new CharacterValueEditor();
    }
}
