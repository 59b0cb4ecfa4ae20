/*
 * Opens a snapshot in a window chosen by the main window. getWindowForSnapshot picks the target,
 * which is cast to MainWindow, told to open the snapshot and then activated.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.sylanex.widgets.BaseAction;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class OpenSnapshotAction extends BaseAction {
    public static final Icon openIcon = GuiHelper.loadIcon("open_16.png");

    private MainWindow mainWindow;

    public OpenSnapshotAction(MainWindow mainWindow) {
        this.mainWindow = mainWindow;

        putValue(NAME, "Open Snapshot");
        putValue(SMALL_ICON, openIcon);
        putValue(SHORT_DESCRIPTION, "Open a previously saved ZendeNo or HPROF binary snapshot file");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // This local shadows the field, so from here on mainWindow means the chosen target, which
        // may differ from this action's own window.
        MainWindow mainWindow = (MainWindow)this.mainWindow.getWindowForSnapshot();
        // A null result means no target window, and nothing happens.
        if (mainWindow == null)
            return;

        mainWindow.openSnapshot();
        mainWindow.activate();
    }
}
