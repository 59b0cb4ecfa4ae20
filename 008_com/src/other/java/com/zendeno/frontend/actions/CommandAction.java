/*
 * Passes the action command of each Swing event to Flags.run. If that call throws, the exception's
 * message is shown in an error dialog with no parent component.
 */
package com.zendeno.frontend.actions;

import com.sylanex.common.util.Flags;
import com.zendeno.frontend.GuiHelper;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class CommandAction extends AbstractAction {
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            Flags.run(e.getActionCommand(), "", "");
        } catch (Exception ex) {
            GuiHelper.showMessage(null, ex.getMessage(), JOptionPane.ERROR_MESSAGE);
        }
    }
}
