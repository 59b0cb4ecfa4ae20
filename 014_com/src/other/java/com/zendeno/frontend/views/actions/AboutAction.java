/*
 * Shows a new AboutDialog owned by the frame given at construction every time the action fires.
 */
package com.zendeno.frontend.views.actions;

import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views.AboutDialog;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class AboutAction extends ToolbarAction
{
    private static final Icon icon = IconLoader.defaultIcon;

    private CascadingFrame window;

    public AboutAction(CascadingFrame window)
    {
        this.window = window;

        putValue(NAME, "About ZendeNo");
        putValue(SMALL_ICON, icon);
        putValue(SHORT_DESCRIPTION, "Displays information about ZendeNo");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // A fresh dialog is built for each invocation; nothing from a previous one is reused.
        AboutDialog dialog = new AboutDialog(window);
        dialog.setVisible(true);
    }
}
