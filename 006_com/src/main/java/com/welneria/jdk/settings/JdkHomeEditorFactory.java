package com.welneria.jdk.settings;

import com.jidesoft.grid.CellEditorFactory;

import javax.swing.CellEditor;

/**
 * The factory for the JDK home editor.
 */
final class JdkHomeEditorFactory
    implements CellEditorFactory
{
    public CellEditor create()
    {
        return new JdkHomeEditor();
    }
}
