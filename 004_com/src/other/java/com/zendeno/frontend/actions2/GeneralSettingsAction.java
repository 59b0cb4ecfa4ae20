package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.settings2.GeneralSettingsDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;

/**
 * Opens the general settings dialog
 */
public class GeneralSettingsAction extends ToolbarAction {
    private BaseFrame frame;
    private String pendingPage;

    public GeneralSettingsAction(BaseFrame frame2) {
        frame = frame2;

        putValue(NAME, FrontendMessages.getMessage("general.settings.action"));
        putValue(SMALL_ICON, FrontendUtil.spacerIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("general.settings.description"));
    }


    /**
     * Sets the settings page that is selected the next time this action is executed
     */
    public void setPendingPage(String key) {
        pendingPage = key;
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        // Does nothing if a general settings dialog is already open, so no second instance is
        // stacked and the pending page stays set.
        if (StackedDialog.isOpenOfType(GeneralSettingsDialog.class))
            return;

        // Uses the window the event came from as the owner, falling back to the frame given at
        // construction.
        Window eventWindow = getEventWindow(e);
        if (eventWindow == null)
            eventWindow = frame;

        GeneralSettingsDialog dialog = GeneralSettingsDialog.getInstance(eventWindow);

        dialog.selectPage(pendingPage);
        // The pending page is used only once; later invocations select with null.
        pendingPage = null;

        dialog.setVisible(true);
    }
}
