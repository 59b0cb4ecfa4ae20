/*
 * Action that starts the updater as a second instance of the running application. When that launch
 * is refused or fails, it tells the user through message boxes over the parent window.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

public class CheckForUpdateAction extends ToolbarAction
{
    private static final Icon updateIcon = FrontendUtil.loadImage("updater_16.png");

    private Window parent;

    public CheckForUpdateAction(Window parent) {
        this.parent = parent;
        putValue(Action.NAME, "Check For Update");
        putValue(Action.SMALL_ICON, updateIcon);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            // A false return means no new instance was started, and the message tells the user an
            // update checker is already running. The extra argument is passed to that instance as
            // a launch setting.
            if (!FrontendApplication.getInstance().launchSecondInstance("updater", new String[] { "-Dinstall4j.launchedFromApplication=true"}))
                FrontendUtil.showMessage(parent, "Another update checker is currently running. Please switch to the updater window.\n\nIf you cannot find an updater window, please wait a few seconds and try again.", JOptionPane.ERROR_MESSAGE);
        } catch (IOException e) {
            FrontendUtil.showMessage(parent, "There was an error launching the updater.", JOptionPane.ERROR_MESSAGE);
        }
    }
}
