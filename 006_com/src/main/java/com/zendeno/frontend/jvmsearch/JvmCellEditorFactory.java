/*
 * Supplies a new JvmModeCellEditor each time JIDE needs a ModeDefinition cell editor.
 */
package com.zendeno.frontend.jvmsearch;

import com.jidesoft.grid.CellEditorFactory;

import javax.swing.CellEditor;

final class JvmCellEditorFactory implements CellEditorFactory
{
    public CellEditor create()
    {
        return new JvmModeCellEditor();
    }
}
