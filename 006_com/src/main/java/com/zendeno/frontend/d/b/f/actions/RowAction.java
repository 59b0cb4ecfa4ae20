/*
 * Sort-order action that, when triggered, asks the table panel to sort by the column given by the
 * level passed to the constructor.
 */
package com.zendeno.frontend.d.b.f.actions;

import com.zendeno.frontend.view.actions.SortOrderAction;
import com.zendeno.frontend.history.table.TableMonitorPanel;

import java.awt.event.ActionEvent;

public class RowAction extends SortOrderAction {

    private TableMonitorPanel table;

    public RowAction(TableMonitorPanel table, String name, int level) {
        super(name, level);
        this.table = table;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        table.sortByColumn(getLevel());
    }

}
