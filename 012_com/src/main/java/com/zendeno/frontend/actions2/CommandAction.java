/*
 * Runs the action command string of the triggering event as a platform command, passing null as
 * the second argument, and shows the message of any CommandException in an error dialog.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendUtil;

import com.app.core.PlatformInfo;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class CommandAction extends AbstractAction {

    public void actionPerformed(ActionEvent actionEvent) {
        try {
            PlatformInfo.runCommand(actionEvent.getActionCommand(), null);
        } catch (PlatformInfo.CommandException ex) {
            FrontendUtil.showMessage(null, ex.getMessage(), JOptionPane.ERROR_MESSAGE);
        }
    }
}
