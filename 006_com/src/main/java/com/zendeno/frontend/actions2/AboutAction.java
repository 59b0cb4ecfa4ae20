/*
 * Menu action that opens a new about dialog, owned by the frame given at construction, each time
 * it fires.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.window.AboutDialog;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class AboutAction extends ToolbarAction
{
    private static final Icon icon = FrontendUtil.spacerIcon;

    private AppFrame frame;

    public AboutAction(AppFrame frame) {
        this.frame = frame;
        putValue(Action.NAME, "About ZendeNo");
        putValue(Action.SMALL_ICON, icon);
        putValue(Action.SHORT_DESCRIPTION, "Displays information about ZendeNo");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A fresh dialog is built on every invocation, so no dialog state carries over between
        // openings.
        new AboutDialog(frame).setVisible(true);
    }
}
