/*
 * Toolbar action named "Edit Bookmarks" that starts disabled. When invoked, it calls
 * startSessionTimer on the session frame it was constructed with and does nothing else.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;

import java.awt.event.ActionEvent;

public class EditBookmarksAction extends ToolbarAction
{
    private SessionFrame session;

    public EditBookmarksAction(SessionFrame session)
    {
        this.session = session;

        putValue(NAME, "Edit Bookmarks");
        putValue(SMALL_ICON, IconLoader.DEFAULT_ICON);
        putValue(SHORT_DESCRIPTION, "Edit bookmarks");

        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        session.startSessionTimer();
    }
}
