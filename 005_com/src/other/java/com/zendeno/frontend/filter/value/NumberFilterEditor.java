package com.zendeno.frontend.filter.value;

import com.zendeno.frontend.filter.value.editor.NumberValueEditor;
import com.zendeno.frontend.filter.value.editor.ValueEditor;

/**
 * Filter editor for number values.
 */
public class NumberFilterEditor extends RangeFilterPanel
{
    /**
     * Constructs a new {@code NumberFilterEditor} instance.
     *
     * @param type the number type
     * @param owner the dialog that owns the editor
     */
    public NumberFilterEditor(ValueType type, FilterHost owner)
    {
        // The owner comes first for the base class, while this constructor takes the type first.
        super(owner, type);
    }

    @Override
    protected ValueEditor createEditor()
    {
        // One class serves all six numeric types. The value editor is built for the type handed to
        // the base class.
        return new NumberValueEditor(getType());
    }
}
