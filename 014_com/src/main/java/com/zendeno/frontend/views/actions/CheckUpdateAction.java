/*
 * Starts an external updater process through UpdateManager.launch and reports failure in a dialog
 * over the window passed at construction.
 */
package com.zendeno.frontend.views.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.update.UpdateManager;
import com.zendeno.frontend.DialogUtil;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class CheckUpdateAction extends ToolbarAction
{
    /**
     * Loaded once per class and shared by every instance.
     */
    private static final Icon smallIcon = DialogUtil.loadIcon("updater_16.png");

    private Window window;

    public CheckUpdateAction(Window window)
    {
        this.window = window;

        putValue(NAME, "Check For Update");
        putValue(SMALL_ICON, smallIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try {
            // A false result means the updater was not started; the message tells the user that
            // another checker is probably still running.
            boolean launched = UpdateManager.launch("updater",
                                                    new String[]{"-Dinstall4j.launchedFromApplication=true"},
                                                    false, null);

            if (!launched){
                DialogUtil.showMessage(
                    window,
                    "Update checker cannot be started",
                    "Another update checker is currently running. Please switch to the updater window.\n\n"
                        + "If you cannot find an updater window, please wait a few seconds and try again.",
                    JOptionPane.ERROR_MESSAGE);
            }
        } catch (IOException e2){
            // The launch itself threw an IOException; only a title is shown, and the detail text
            // is passed as null.
            DialogUtil.showMessage(
                window,
                "There was an error launching the updater.",
                null,
                JOptionPane.ERROR_MESSAGE);
        }
    }
}
