/*
 * A root panel that takes its title and stack trace label from root messages and, in icon mode,
 * adds a named reset button built by the given action. addRootParameter reports the current roots
 * as a stack parameter through the base class's addStackParameter.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.Icons;
import com.zendeno.core.events.CallTreeKey;
import com.zendeno.frontend.FrameContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.ParameterEntry;
import com.zendeno.frontend.tree.action.ResetRootAction;

import java.util.List;

import javax.swing.JButton;

public class ResetRootPanel extends RootPanelBase
{
    public static final String RESET_ROOT_BUTTON_NAME = "resetRootButton";

    private JButton resetButton;

    public static void addRootParameter(List<ParameterEntry> parameters, List<CallTreeKey> roots,
            FrameContext frontendServices)
    {
        // "callTreeRoot" is the key stored next to the localized label for the roots.
        addStackParameter(parameters, FrontendMessages.getMessage("call.tree.root.parameter.label"), "callTreeRoot",
                roots, frontendServices);
    }

    public ResetRootPanel(MainWindow treeContext, ResetRootAction resetRootAction, boolean asIcon)
    {
        super(treeContext);

        // Without asIcon no button is created and resetButton stays null, so the panel shows only
        // what the base class adds.
        if (asIcon)
        {
            resetButton = resetRootAction.createButton(false);
            resetButton.setIcon(Icons.RESET_ICON);
            // Named so the button can be found by component name.
            resetButton.setName(RESET_ROOT_BUTTON_NAME);
            add(resetButton);
        }
    }

    @Override
    protected String getTitle()
    {
        return FrontendMessages.getMessage("call.tree.root.title");
    }

    @Override
    protected String getStackTraceLabel()
    {
        return FrontendMessages.getMessage("call.tree.root.stacktrace.label");
    }
}
