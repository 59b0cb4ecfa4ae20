package com.welneria.framework.gui;

import java.awt.Component;

import javax.swing.JTable;

/**
 * Deferred task that starts editing a cell and moves focus to its editor.
 */
class EditCellRunnable implements Runnable 
{
    final JTable table;

    final int row;

    final int column;

    final ComboBoxRenderer owner;

    EditCellRunnable(ComboBoxRenderer owner, JTable table, int row, int column) 
    {
        this.owner = owner;
        this.table = table;
        this.row = row;
        this.column = column;
    }

    public void run() 
    {
        // editCellAt must come first, since getEditorComponent returns the component it installs.
        table.editCellAt(row, column);
        
        Component component = table.getEditorComponent();
        
        component.requestFocus();
    }
}
