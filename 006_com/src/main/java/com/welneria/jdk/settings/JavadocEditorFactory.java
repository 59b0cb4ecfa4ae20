package com.welneria.jdk.settings;

import com.jidesoft.grid.CellEditorFactory;

import javax.swing.CellEditor;

/**
 * The factory for the Javadoc directory editor.
 */
final class JavadocEditorFactory
    implements CellEditorFactory
{
    public CellEditor create()
    {
        return new JavadocDirectoryEditor();
    }
}
