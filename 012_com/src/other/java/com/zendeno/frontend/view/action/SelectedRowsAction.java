package com.zendeno.frontend.view.action;

import com.welneria.framework.gui.ToolbarAction;
import com.jidesoft.grid.Row;
import com.zendeno.frontend.calltracer.NavigableTreeTable;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for actions that are applied to each selected row of the tree table.
 */
public abstract class SelectedRowsAction extends ToolbarAction{
    private NavigableTreeTable view;

    public SelectedRowsAction(NavigableTreeTable view){
        this.view = view;
    }

    /**
     * Applies this action to the given row.
     *
     * @param row the row to apply this action to
     */
    protected abstract void applyToRow(Row row);

    /**
     * Default getter for the treetable view of this action.
     *
     * @return treetable view
     */
    protected NavigableTreeTable getView(){
        return view;
    }

    public void actionPerformed(ActionEvent e){
        // An empty selection leaves both loops empty, so the action does nothing.
        int[] selectedRows = view.getSelectedRows();
        List rows = new ArrayList(selectedRows.length);
        // Collect all selected rows first, then apply the action to each of them.
        for (int selectedRow : selectedRows){
            rows.add(view.getRowAt(selectedRow));
        }
        // Row objects, not indices, are kept because expanding, collapsing or hiding one row
        // shifts the indices of the rows below it.
        for (Object obj : rows){
            Row row = (Row)obj;
            applyToRow(row);
        }
    }
}
