/*
 * Action that opens a new snapshot comparison window through the application singleton, using the
 * comparison frame's icons for menu and toolbar.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class CompareSnapshotsAction extends ToolbarAction
{
    public CompareSnapshotsAction() {
        putValue(Action.NAME, "Compare Snapshots in New Window");
        putValue(Action.SMALL_ICON, SnapshotComparisonFrame.smallIcon);
        // The large icon goes under the custom "largeIcon" key, which standard Swing components do
        // not read.
        putValue("largeIcon", SnapshotComparisonFrame.mediumIcon);
        putValue(Action.SHORT_DESCRIPTION, "Compare snapshots in a new window");
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        FrontendApplication.getInstance().createPanel(false);
    }
}
