/*
 * Toolbar action that starts disabled and, once enabled, hands each click to the frontend
 * context's trigger-group handling.
 */
package com.zendeno.frontend.recordings;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

public class EnableTriggerGroupsAction extends ToolbarAction {

    private FrontendContext frame;

    public EnableTriggerGroupsAction(FrontendContext frame) {
        this.frame = frame;

        setName4(FrontendMessages.getMessage("enable.trigger.groups.action"));
        putValue(SMALL_ICON, Dialogs.placeholderIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("enable.trigger.groups.description"));
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // All the work happens in the context; this action keeps no state of its own.
        frame.enableTriggerGroups();
    }

}
