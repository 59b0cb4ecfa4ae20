package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.updater.UpdaterLauncher;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.DialogUtil;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Launches the update checker
 */
public class CheckForUpdateAction extends ToolbarAction {
    private static final Icon icon = FrontendUtil.loadImage("updater_16.png");

    private Window owner;

    public CheckForUpdateAction(Window owner2) {
        owner = owner2;

        putValue(Action.NAME, FrontendMessages.getMessage("check.for.update.action"));
        putValue(Action.SMALL_ICON, icon);
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        // Sets up the updater launcher before each launch attempt.
        UpdaterLauncher.setup(FrontendApplication.getInstance());

        try {
            // A false result means another update checker is already running, so the user is told
            // to switch to it.
            if (!UpdaterLauncher.launch("updater", new String[]{"-Dinstall4j.launchedFromApplication=true"}, false))
                DialogUtil.showMessage(owner, FrontendMessages.getMessage("update.checker.not.started.alert"), FrontendMessages.getText("update.checker.not.started.message", "Another update checker is currently running. Please switch to the updater window.\n\nIf you cannot find an updater window, please wait a few seconds and try again."), JOptionPane.ERROR_MESSAGE);
        } catch (IOException e1) {
            // Launch failures show a title-only error without exception details.
            DialogUtil.showMessage(owner, FrontendMessages.getMessage("error.launching.updater.alert"), null, JOptionPane.ERROR_MESSAGE);
        }
    }
}
