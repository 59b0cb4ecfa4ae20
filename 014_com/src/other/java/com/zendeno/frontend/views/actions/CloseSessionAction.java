/*
 * Delegates closing to the SessionFrame passed in. The action starts disabled, and nothing in this
 * class enables it again.
 */
package com.zendeno.frontend.views.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;

import java.awt.event.ActionEvent;

public class CloseSessionAction extends ToolbarAction
{
    private SessionFrame session;

    public CloseSessionAction(SessionFrame session)
    {
        this.session = session;

        putValue(NAME, "Close Session");
        putValue(SMALL_ICON, IconLoader.defaultIcon);
        putValue(SHORT_DESCRIPTION, "Close the currently open session");

        // Disabled at creation, so a session frame cannot be closed through this action until
        // something else enables it.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        session.closeCurrentSession();
    }
}
