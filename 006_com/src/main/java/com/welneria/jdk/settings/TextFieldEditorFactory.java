package com.welneria.jdk.settings;

import com.jidesoft.grid.CellEditorFactory;
import com.jidesoft.grid.TextFieldCellEditor;

import javax.swing.CellEditor;

/**
 * The factory of editor for String types.
 */
final class TextFieldEditorFactory
    implements CellEditorFactory
{
    public CellEditor create()
    {
        return new TextFieldCellEditor(String.class);
    }
}
