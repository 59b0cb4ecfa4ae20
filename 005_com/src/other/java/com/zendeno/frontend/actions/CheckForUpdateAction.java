/*
 * Starts the separate updater launcher when triggered and tells the user when it could not be
 * started. UpdateManager is initialised with the running application before each launch. Both
 * failure outcomes are shown as error dialogs over the window given at construction.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.update.UpdateManager;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

public class CheckForUpdateAction extends ToolbarAction {
    private static final Icon icon = DialogUtil.getIcon("updater_16.png");
    private Window window;

    public CheckForUpdateAction(Window window) {
        this.window = window;
        setActionName(FrontendMessages.getMessage("check.for.update.action"));
        putValue(Action.SMALL_ICON, icon);
    }

    public void actionPerformed(ActionEvent e) {
        UpdateManager.init(FrontendApplication.getInstance());
        try {
            // A false result means no new updater was started; the dialog then shows the text
            // passed next to the key, which tells the user that another checker is already
            // running.
            if (!UpdateManager.launch("updater", new String[]{"-Dinstall4j.launchedFromApplication=true"}, false, null)) {
                DialogUtil.showMessage(window, FrontendMessages.getMessage("update.checker.not.started.alert"),
                        FrontendMessages.getText("update.checker.not.started.message",
                        "Another update checker is currently running. Please switch to the updater window.\n\n" +
                        "If you cannot find an updater window, please wait a few seconds and try again."),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
        catch (IOException e1) {
            // An I/O failure during launch shows only a title, with no detail text.
            DialogUtil.showMessage(window, FrontendMessages.getMessage("error.launching.updater.alert"), null, JOptionPane.ERROR_MESSAGE);
        }
    }
}
