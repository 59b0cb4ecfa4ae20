package com.welneria.framework.gui.override;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Listen for a column before column 2 (the value column) being selected and
 * immediately switch the selection to column 2.
 */
class ColumnSelectionListener
    implements ListSelectionListener
{
    final BaseTablePanel panel;

    ColumnSelectionListener(BaseTablePanel panel)
    {
        this.panel = panel;
    }

    /**
     * Swaps the selected column to be column 2
     *
     * @param event The event to process
     */
    @Override
    public void valueChanged(ListSelectionEvent event)
    {
        // The lowest index whose selection may have changed, not necessarily the newly selected
        // column.
        int firstColumn = event.getFirstIndex();
        if (firstColumn < OverrideTableModel.VALUE_COLUMN)
        {
            ListSelectionModel selectionModel =
                panel.table.getColumnModel().getSelectionModel();
            // Setting an interval that is already selected fires no event, which stops this
            // listener re-entering itself.
            selectionModel.setSelectionInterval(OverrideTableModel.VALUE_COLUMN,
                    OverrideTableModel.VALUE_COLUMN);
        }
    }
}
