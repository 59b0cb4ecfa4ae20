package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Opens a snapshot in the window returned by getSnapshotWindow, after the IDE-integration check.
 */
public class OpenSnapshotAction
extends ToolbarAction {
    public static final Icon smallIcon = FrontendUtil.loadImage("open_16.png");
    private MainWindow frame;

    public OpenSnapshotAction(MainWindow frame) {
        this.frame = frame;
        this.putValue("Name", FrontendMessages.getMessage("open.snapshot.action"));
        this.putValue("SmallIcon", smallIcon);
        this.putValue("ShortDescription", FrontendMessages.getMessage("open.snapshot.description"));
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (!this.frame.confirmIdeIntegration(FrontendMessages.getMessage("ide.integration.snapshot.message"))) {
            return;
        }
        MainWindow target = (MainWindow)this.frame.getSnapshotWindow();
        // A null window means there is nowhere to open the snapshot, so the action stops.
        if (target == null) {
            return;
        }
        // The window is brought to the front before the chooser is shown, so the chooser appears
        // above it.
        target.bringToFront();
        target.chooseSnapshot();
    }
}
