/*
 * A toolbar and menu action with icons and captions that, when triggered, commits the operations
 * view's edits and then invokes the operation.
 */
package com.zendeno.frontend.sections.jmx.mbeanview.operations.actions;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.sections.jmx.mbeanview.operations.OperationsView;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class InvokeAction extends ButtonSpec
{
    private static final Icon smallIcon = Resources.getIcon("invoke_16.png");
    private static final Icon largeIcon = Resources.getIcon("invoke_24.png");

    private OperationsView histogramView;

    public InvokeAction(OperationsView v)
    {
        histogramView = v;
        setActionName(FrontendMessages.getMessage("invoke.operation.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("invoke.operation.description"));
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        setToolbarText(FrontendMessages.getMessage("invoke.operation.toolbar"));
        // The action starts disabled; other code must enable it.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Edits are committed before the operation is invoked, in that order.
        histogramView.commitEdits();
        histogramView.invokeOperation();
    }
}
