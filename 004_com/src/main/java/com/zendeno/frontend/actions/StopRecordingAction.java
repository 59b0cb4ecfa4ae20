/*
 * Toolbar and menu action that asks the main window's recording controller to stop recordings. Its
 * localized name, toolbar text, tooltip and small and large icons are all set in the constructor.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class StopRecordingAction extends ToolbarAction {

    private static final Icon smallIcon = FrontendUtil.loadImage("stop_recordings_16.png");

    private static final Icon largeIcon = FrontendUtil.loadImage("stop_recordings_24.png");

    private MainWindow mainWindow;

    public StopRecordingAction(MainWindow mainWindow) {
        this.mainWindow = mainWindow;
        putValue(NAME, FrontendMessages.getMessage("stop.recordings.action"));
        setToolbarText(FrontendMessages.getMessage("stop.recordings.toolbar"));
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("stop.recordings.description"));
        // Starts disabled and stays that way until other code enables it.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Stopping is fully delegated. This action keeps no recording state of its own.
        mainWindow.getRecordingController().stopRecordings();
    }
}
