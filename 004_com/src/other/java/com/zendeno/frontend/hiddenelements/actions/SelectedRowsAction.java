/*
 * Base for actions that act on each selected table row. It first snapshots the selection as row
 * objects, then calls applyToRow on each in selection order. Subclasses supply applyToRow and
 * reach the table through getView.
 */
package com.zendeno.frontend.hiddenelements.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.jidesoft.grid.Row;
import com.zendeno.frontend.views.analysis.hiddenelements.HiddenElementsTable;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public abstract class SelectedRowsAction extends ToolbarAction {
    private HiddenElementsTable view;

    public SelectedRowsAction (HiddenElementsTable view) {
        this.view = view;
    }

    /**
     * Called once per selected row, with the row object rather than its index; with an empty
     * selection it is never called.
     */
    protected abstract void applyToRow(Row row);

    protected HiddenElementsTable getView () {
        return view;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // collect the rows first, applying may change the row indices
        int[] selectedRows = view.getSelectedRows();
        List<Row> rows = new ArrayList<Row>(selectedRows.length);
        for (int row : selectedRows) {
            // Each view index is turned into its row object before any row is changed.
            rows.add(view.getRowAt(row));
        }

        for (Row row : rows) {
            applyToRow(row);
        }
    }
}
