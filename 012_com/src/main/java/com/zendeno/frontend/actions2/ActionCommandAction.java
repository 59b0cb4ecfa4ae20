/*
 * Treats the action command string of each event as a command and passes it to
 * PlatformInfo.runCommand; any exception it throws is shown as an error message box with no parent
 * window.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendUtil;

import com.app.core.PlatformInfo;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Action that runs the action command of the triggering event.
 *
 */
public class ActionCommandAction extends AbstractAction
{
    public void actionPerformed(ActionEvent ev)
    {
        try
        {
            PlatformInfo.runCommand(ev.getActionCommand(), "", "", null);
        }
        catch (Exception e)
        {
            FrontendUtil.showMessage(null, e.getMessage(), JOptionPane.ERROR_MESSAGE);
        }
    }
}
