/*
 * Creates a fresh JvmHomeEditor for each String cell in the JVM home editor context.
 */
package com.zendeno.frontend.jvmsearch;

import com.jidesoft.grid.CellEditorFactory;

import javax.swing.CellEditor;

final class StringCellEditorFactory implements CellEditorFactory
{
    public CellEditor create()
    {
        return new JvmHomeEditor();
    }
}
