/*
 * Opens a profiling session through the session frame. It first calls confirmAvailable with a
 * description of the feature, and when that returns false the click does nothing.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class OpenSessionAction extends AbstractAction
{
    private SessionFrame session;

    public OpenSessionAction(SessionFrame session)
    {
        this.session = session;

        putValue(NAME, "Open Session");
        putValue(SMALL_ICON, IconLoader.DEFAULT_ICON);
        putValue(SHORT_DESCRIPTION, "Open a profiling session");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The string only describes the feature to confirmAvailable. openSession runs only after a
        // true result.
        if (!session.confirmAvailable("launch profiling sessions from within the IDE")) return;

        session.openSession();
    }
}
