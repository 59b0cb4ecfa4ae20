/*
 * Menu action that asks the main window's recording controller to save the recording profile. It
 * sets only a localized name and a small icon, with no toolbar text or large icon. Unlike the
 * neighbouring actions, it does not disable itself in the constructor.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;

import java.awt.event.ActionEvent;

public class SaveProfileAction extends ToolbarAction {

    private static final Object smallIcon = FrontendUtil.loadImage("save_16.png");

    private MainWindow mainWindow;

    public SaveProfileAction(MainWindow mainWindow) {
        this.mainWindow = mainWindow;
        putValue(NAME, FrontendMessages.getMessage("save.recording.profile.action"));
        putValue(SMALL_ICON, smallIcon);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        mainWindow.getRecordingController().saveRecordingProfile();
    }
}
