/*
 * Toolbar action that invokes an operation on an OperationsView, set up with a localized name,
 * tooltip and toolbar text plus small and large icons.
 */
package com.zendeno.frontend.invoke;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.operations.OperationsView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class InvokeOperationAction extends ToolbarAction {
    private static final Icon SMALL_ICON = DialogUtil.getIcon("invoke_16.png");
    private static final Icon LARGE_ICON = DialogUtil.getIcon("invoke_24.png");

    private OperationsView view;

    public InvokeOperationAction(OperationsView view) {
        this.view = view;
        setName4(FrontendMessages.getMessage("invoke.operation.action"));
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("invoke.operation.description"));
        putValue(Action.SMALL_ICON, SMALL_ICON);
        putValue("largeIcon", LARGE_ICON);
        setToolbarText(FrontendMessages.getMessage("invoke.operation.toolbar"));
        // Nothing in this class enables the action, so the view or another caller has to enable
        // it.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Pending edits are committed first, so the invocation sees the values just typed.
        view.commitEdits();
        view.invokeOperation();
    }
}
