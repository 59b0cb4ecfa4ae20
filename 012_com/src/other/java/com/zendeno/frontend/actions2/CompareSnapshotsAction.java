/*
 * Opens another workspace window through the FrontendApplication singleton, passing false to
 * createWorkspaceWindow; its icons come from constants on ComparisonWindow and are not loaded
 * here.
 */
package com.zendeno.frontend.actions2;

import com.app.common.ui.BaseAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.comparison.ComparisonWindow;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Opens a new workspace window for comparing snapshots.
 *
 */
public class CompareSnapshotsAction extends BaseAction
{
    public CompareSnapshotsAction()
    {
        putValue(Action.NAME, "Compare Snapshots in New Window");
        putValue(Action.SMALL_ICON, ComparisonWindow.ICON_16);
        putValue("largeIcon", ComparisonWindow.ICON_24);
        putValue(Action.SHORT_DESCRIPTION, "Compare snapshots in a new window");
    }

    public void actionPerformed(ActionEvent ev)
    {
        // The action keeps no state, so every click creates a further window.
        FrontendApplication.getInstance().createWorkspaceWindow(false);
    }
}
