/*
 * Runs the triggering event's action command string as an external command through
 * CommandLauncher, and shows the message of any exception it raises in an error dialog with no
 * parent window.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.util.CommandLauncher;
import com.zendeno.frontend.IconLoader;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class ExecuteCommandAction extends AbstractAction
{
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            CommandLauncher.execute(e.getActionCommand(), "", "");
        }
        catch (Exception ex)
        {
            IconLoader.showMessage(null, ex.getMessage(), null, JOptionPane.ERROR_MESSAGE);
        }
    }
}
