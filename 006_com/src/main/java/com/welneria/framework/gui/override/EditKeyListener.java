package com.welneria.framework.gui.override;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * This listener allows users to put the value column in edit mode by pressing
 * the enter key.
 */
class EditKeyListener extends KeyAdapter
{
    final BaseTablePanel panel;

    EditKeyListener(BaseTablePanel panel)
    {
        this.panel = panel;
    }

    /**
     * Listen for key presses and select the value cell at the selected row
     * to activate the cell editor
     *
     * @param e KeyEvent
     */
    @Override
    public void keyPressed(KeyEvent e)
    {
        int row = panel.table.getSelectedRow();
        // getSelectedRow is -1 with no selection, leaving Enter to the table's default handling.
        if (row > -1)
        {
            // Consuming Enter keeps the table's own Enter action from also moving the selection to
            // the next row.
            if (e.getKeyCode() == KeyEvent.VK_ENTER)
            {
                // Edit the selected cell when the enter key is pressed
                panel.table.editCellAt(row, OverrideTableModel.VALUE_COLUMN);

                // Consume the event
                e.consume();
            }
        }
    }
}
