/*
 * Opens a snapshot comparison window through the application singleton, using the analysis host's
 * icons for the toolbar.
 */
package com.zendeno.frontend.views.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.comparison.AnalysisHost;

import java.awt.event.ActionEvent;

public class CompareSnapshotsAction extends ToolbarAction
{
    public CompareSnapshotsAction()
    {
        putValue(NAME, "Compare Snapshots in New Window");
        putValue(SMALL_ICON, AnalysisHost.ICON_16);
        putValue("largeIcon", AnalysisHost.ICON_24);
        putValue(SHORT_DESCRIPTION, "Compare snapshots in a new window");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Keeps no state; every invocation asks the application for a new analysis window, passing
        // false.
        FrontendApplication.getInstance().openAnalysisWindow(false);
    }
}
