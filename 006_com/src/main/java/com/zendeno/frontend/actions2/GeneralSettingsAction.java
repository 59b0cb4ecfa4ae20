/*
 * Action that opens the general settings dialog, preferring the window found from the event and
 * falling back to the frame given at construction.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.generalsettings.GeneralSettingsDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Action;

public class GeneralSettingsAction extends ToolbarAction
{
    private AppFrame frame;
    /**
     * One-shot tab key: set before triggering the action, passed to the dialog, then cleared so
     * the next plain invocation passes null.
     */
    private String helpTopic;

    public GeneralSettingsAction(AppFrame frame) {
        this.frame = frame;
        putValue(Action.NAME, "General Settings");
        putValue(Action.SMALL_ICON, FrontendUtil.spacerIcon);
        putValue(Action.SHORT_DESCRIPTION, "General settings for ZendeNo");
    }

    public void setHelpTopic(String helpTopic) {
        this.helpTopic = helpTopic;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Window parent = findWindow(event);
        if (parent == null) parent = frame;
        GeneralSettingsDialog dialog = GeneralSettingsDialog.getInstance(parent);
        dialog.setDefaultTabKey(helpTopic);
        helpTopic = null;
        dialog.setVisible(true);
    }
}
