/*
 * Disabled-by-default action for removing every graph node except the selected ones. It sets its
 * name and tooltip through putValue rather than setName4, and it carries only a small icon, which
 * it reuses from Dialogs.
 */
package com.zendeno.frontend.graph.actions;

import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.graph.view.DisabledByDefaultAction;

import javax.swing.Action;
import javax.swing.Icon;

public class RemoveAllButSelectedAction extends DisabledByDefaultAction
{
    private static final Icon smallIcon = Dialogs.removeOthersIcon;

    public RemoveAllButSelectedAction() {
        putValue(Action.NAME, FrontendMessages.getMessage("remove.all.but.selected.nodes.action"));
        putValue(Action.SMALL_ICON, smallIcon);
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("remove.all.but.selected.nodes.description"));
    }
}
