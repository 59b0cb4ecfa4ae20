/*
 * Toolbar action, disabled at construction, that calls stopRecordings on the session's details
 * panel. It asks for no confirmation and keeps no state beyond the session frame. Its name,
 * two-line toolbar text, icons and tooltip are set once in the constructor.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class StopRecordingsAction extends ToolbarAction
{
    private static final Icon smallIcon = IconLoader.loadIcon("stop_recordings_16.png");
    private static final Icon largeIcon = IconLoader.loadIcon("stop_recordings_24.png");

    private SessionFrame session;

    public StopRecordingsAction(SessionFrame session)
    {
        this.session = session;

        putValue(NAME, "Stop Recordings");
        putValue("toolbarText", new String[] { "Stop", "Recordings" });
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, "Stop all recordings");

        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        session.getDetailsPanel().stopRecordings();
    }
}
