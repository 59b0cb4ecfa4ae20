/*
 * Specializes the range filter panel for characters: it passes ValueType.CHARACTER to the base and
 * returns a CharacterValueEditor from the createEditor hook.
 */
package com.zendeno.frontend.filters2;

import com.zendeno.frontend.valueeditor.editor.CharacterValueEditor;
import com.zendeno.frontend.valueeditor.editor.ValueEditor;

public class CharacterFilterPanel extends RangeFilterPanel {
    public CharacterFilterPanel(ConditionHost condition) {
        super(condition, ValueType.CHARACTER);
    }

    protected ValueEditor createEditor() {
        return new CharacterValueEditor();
    }
}
