/*
 * Passes table selection changes on to the view, enabling its selection actions whenever a row is
 * selected; clearing the selection sends nothing, so disabling is left to other callers.
 */
package com.zendeno.frontend.tree2;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionListener implements ListSelectionListener
{
    final JTable table;
    final AggregationView view;

    SelectionListener(final AggregationView actionHost, final JTable table)
    {
        this.view = actionHost;
        this.table = table;
    }

    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        if(table.getSelectedRow() > -1)
        {
            view.selectionChanged(true);
        }
    }
}
