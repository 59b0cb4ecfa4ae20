package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.windows.AboutDialog;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * Starts the About dialog
 */
public class AboutAction extends ToolbarAction {
    private static final Icon icon = FrontendUtil.spacerIcon;
    private BaseFrame frame;

    /**
     * The frame becomes the owner of the About dialog. A new dialog is created on each invocation.
     */
    public AboutAction(BaseFrame frame) {
        this.frame = frame;

        putValue(Action.NAME, FrontendMessages.getMessage("about.zendeno.action"));
        putValue(Action.SMALL_ICON, icon);
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("about.zendeno.description"));
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        // A new dialog is built for every invocation; nothing is cached.
        new AboutDialog(frame).setVisible(true);
    }
}
