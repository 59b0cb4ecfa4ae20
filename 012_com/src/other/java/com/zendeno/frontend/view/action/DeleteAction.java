/*
 * Hides the selected rows of the call trace view: the inherited actionPerformed passes each
 * selected row to applyToRow, which asks the view behind the table to hide it, and the traces are
 * rebuilt once after all rows are handled.
 */
package com.zendeno.frontend.view.action;

import com.zendeno.frontend.FrontendUtil;

import com.jidesoft.grid.Row;
import com.zendeno.frontend.calltracer.CallTracerView;
import com.zendeno.frontend.calltracer.NavigableTreeTable;

import java.awt.event.ActionEvent;

/**
 * Hides the selected rows and rebuilds the traces.
 */
public class DeleteAction extends SelectedRowsAction{
    private static final Object smallIcon = FrontendUtil.loadImage("element_delete_16.png");
    private static final Object largeIcon = FrontendUtil.loadImage("element_delete_24.png");

    public DeleteAction(NavigableTreeTable table){
        super(table);

        this.putValue(NAME, "Hide Selected");
        this.putValue(SMALL_ICON, smallIcon);
        this.putValue("largeIcon", largeIcon);
        this.putValue(SHORT_DESCRIPTION, "Hide the selected nodes");
    }

    protected void applyToRow(Row row){
        resolveView().hideElement(row);
    }

    public void actionPerformed(ActionEvent e){
        // The rebuild comes after super.actionPerformed so it sees every row hidden in this run;
        // placing it in applyToRow would rebuild once per row.
        super.actionPerformed(e);
        resolveView().rebuildTraces();
    }

    private CallTracerView resolveView(){
        return getView().getContext();
    }
}
