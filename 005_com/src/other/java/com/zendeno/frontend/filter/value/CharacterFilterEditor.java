package com.zendeno.frontend.filter.value;

import com.zendeno.frontend.filter.value.editor.CharacterValueEditor;
import com.zendeno.frontend.filter.value.editor.ValueEditor;

/**
 * Filter editor for character values.
 */
public class CharacterFilterEditor extends RangeFilterPanel
{
    /**
     * Constructs a new {@code CharacterFilterEditor} instance.
     *
     * @param owner the filter dialog that owns the editor
     */
    public CharacterFilterEditor(FilterHost owner)
    {
        super(owner, ValueType.CHARACTER);
    }

    @Override
    protected ValueEditor createEditor()
    {
        // Characters get their own value editor instead of the numeric one used by
        // NumberFilterEditor.
        return new CharacterValueEditor();
    }
}
