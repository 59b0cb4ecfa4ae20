/*
 * Toolbar action, disabled at construction, that passes each click straight to the session frame's
 * chooseTriggerGroup. Its name, default icon and tooltip are set once in the constructor.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;

import java.awt.event.ActionEvent;

public class EnableTriggerGroupsAction extends ToolbarAction
{
    private SessionFrame session;

    public EnableTriggerGroupsAction(SessionFrame session)
    {
        this.session = session;

        putValue(NAME, "Enable Trigger Groups");
        putValue(SMALL_ICON, IconLoader.DEFAULT_ICON);
        putValue(SHORT_DESCRIPTION, "Enable trigger groups");

        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        session.chooseTriggerGroup();
    }
}
