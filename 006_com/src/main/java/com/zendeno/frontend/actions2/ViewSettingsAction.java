/*
 * Action that opens the settings dialog of the current view, attached to the active frame while it
 * is shown, and then has the owner act on the key the dialog reports. It is enabled only while a
 * dialog is set and the action is not suspended.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.frontend.export.ViewWrapper;
import com.zendeno.session.ConfigStore;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class ViewSettingsAction extends ToolbarAction
{
    private static final Icon settingsIcon = FrontendUtil.loadImage("view_settings_16.png");
    private static final Icon largeSettingsIcon = FrontendUtil.loadImage("view_settings_24.png");

    private BaseFrame owner;
    private ViewSettingsDialogBase settingsDialog;
    /**
     * Starts suspended with no dialog, so the action stays disabled until both setSuspended(false)
     * and setSettingsDialog are called.
     */
    private boolean suspended = true;

    public ViewSettingsAction(BaseFrame owner) {
        this.owner = owner;
        setEnabled(false);
        putValue(Action.NAME, "View Settings");
        putValue("toolbarText", new String[] { "View", "Settings" });
        putValue(Action.SMALL_ICON, settingsIcon);
        putValue("largeIcon", largeSettingsIcon);
        putValue(Action.SHORT_DESCRIPTION, "Settings for the current view");
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyBindings.MENU_SHORTCUT_MASK));
    }

    /**
     * Sets the current settings dialog.
     */
    public void setSettingsDialog(ViewSettingsDialogBase dialog) {
        // A null dialog is allowed and simply disables the action.
        this.settingsDialog = dialog;
        updateEnabled();
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
        updateEnabled();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (settingsDialog != null) {
            // The dialog is attached to the active frame just for its display and detached once
            // setVisible returns, before its confirmation state is read.
            ViewWrapper.attachToActiveFrame(settingsDialog);
            settingsDialog.setVisible(true);
            ViewWrapper.detachFromWindow(settingsDialog);
            if (!settingsDialog.isConfirmed()) {
                ConfigStore.getInstance().saveDefault();
                owner.applySettings(settingsDialog.onShown().getKey());
            } else {
                // revert to previous settings
                owner.revertSettings(settingsDialog.onShown().getKey());
            }
        }
    }

    private void updateEnabled() {
        // Recomputed after each change to the flag or the dialog.
        setEnabled(!suspended && settingsDialog != null);
    }
}
