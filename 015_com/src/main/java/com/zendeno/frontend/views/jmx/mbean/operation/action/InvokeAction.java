/*
 * Toolbar and menu action that invokes the selected MBean operation of its OperationsTable, with
 * small and large icons plus the short toolbar text "Invoke". It starts disabled, and enabling it
 * is left to other code.
 */
package com.zendeno.frontend.views.jmx.mbean.operation.action;

import com.welneria.framework.gui.GuiAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.mbean.operation.OperationsTable;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class InvokeAction extends GuiAction {
    private static final Icon SMALL_ICON = DialogUtil.loadIcon("invoke_16.png");
    private static final Icon LARGE_ICON = DialogUtil.loadIcon("invoke_24.png");

    private OperationsTable operations;

    public InvokeAction(OperationsTable operations) {
        this.operations = operations;
        putValue(NAME, "Invoke Operation");
        putValue(SHORT_DESCRIPTION, "Invoke the currently selected MBean operation");
        putValue(Action.SMALL_ICON, SMALL_ICON);
        putValue("largeIcon", LARGE_ICON);
        putValue("toolbarText", "Invoke");
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Ends any cell edit in the table before the selection is read and the operation invoked.
        operations.finishEditing();
        operations.invokeSelectedOperation();
    }

}
