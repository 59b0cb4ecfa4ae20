/*
 * Hides each selected row through the tracer view, then refreshes the traces once after all of
 * them. Delete is bound as the accelerator.
 */
package com.zendeno.frontend.tracer.actions;

import com.jidesoft.grid.Row;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.tracer.MethodTreeTable;
import com.zendeno.frontend.tracer.TracerView;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class HideSelectedAction extends SelectedRowsAction {
    private static final Object DELETE_ICON_16 = FrontendUtil.loadImage("element_delete_16.png");
    private static final Object DELETE_ICON_24 = FrontendUtil.loadImage("element_delete_24.png");

    public HideSelectedAction(MethodTreeTable tracerView) {
        super(tracerView);
        putValue(NAME, "Hide Selected");
        putValue(SMALL_ICON, DELETE_ICON_16);
        putValue("largeIcon", DELETE_ICON_24);
        putValue(SHORT_DESCRIPTION, "Hide the selected nodes");
        // Plain Delete, with no modifier.
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        putValue("toolbarText", new String[] { "Hide", "Selected" });
    }

    @Override
    protected void handleRow(Row row) {
        // Each row is handed to the tracer view, which the table returns through clearRenderers.
        getOwner().hideElement(row);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Runs handleRow for each selected row first, so the refresh below happens once, not once
        // per row.
        super.actionPerformed(e);
        getOwner().refreshTraces();
    }

    private TracerView getOwner() {
        return getView().clearRenderers();
    }
}
