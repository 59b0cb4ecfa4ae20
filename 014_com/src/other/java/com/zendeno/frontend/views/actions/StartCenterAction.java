/*
 * Shows the start center of its ProfilerWindow, unless the window declines the request through
 * accepts.
 */
package com.zendeno.frontend.views.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views.ProfilerWindow;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class StartCenterAction extends ToolbarAction
{
    private static final Icon smallIcon = IconLoader.loadIcon("startcenter_16.png");
    private static final Icon largeIcon = IconLoader.loadIcon("startcenter_24.png");

    private ProfilerWindow frame;

    public StartCenterAction(ProfilerWindow frame)
    {
        this.frame = frame;

        putValue(NAME, "Start Center");
        // Toolbar text given as a two-element array rather than a single string.
        putValue("toolbarText", new String[]{"Start", "Center"});
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, "Show the start center");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // accepts receives a description of the blocked operation; when it returns false, nothing
        // happens.
        if (!frame.accepts("open profiling sessions from within the IDE")){
            return;
        }

        frame.showStartCenter();
    }
}
