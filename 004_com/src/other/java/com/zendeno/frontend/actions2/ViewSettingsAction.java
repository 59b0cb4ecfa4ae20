/*
 * Toolbar action that opens the current view's settings dialog and then updates the saved-view
 * record for that view. It is enabled only while a settings dialog has been set and suppression is
 * off. Both setSettingsView and setSuppressed recompute that state through updateEnabled.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.PopupMenuItem;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.backend.App;
import com.zendeno.backend.SavedViews;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.monitor.settings.AbstractSettingsDialog;
import com.zendeno.frontend.display.base.DialogHolder;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Action for editing view settings
 */
public class ViewSettingsAction extends ToolbarAction {
    private static final Icon smallIcon = FrontendUi.loadImage("view_settings_16.png");
    private static final Icon largeIcon = FrontendUi.loadImage("view_settings_24.png");

    private AbstractSettingsDialog settingsView;
    /**
     * Starts true, so the action stays disabled until a caller clears suppression, even if a
     * settings view is already set.
     */
    private boolean suppressed = true;

    public ViewSettingsAction() {
        // Disabled at construction; updateEnabled is the only place that enables it again.
        setEnabled(false);

        putValue(NAME, FrontendMessages.getMessage("view.settings.action"));
        setToolbarText(FrontendMessages.getMessage("view.settings.toolbar"));
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("view.settings.description"));
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T, PopupMenuItem.shortcutMask));
    }


    public void setSettingsView(AbstractSettingsDialog settingsUI) {
        settingsView = settingsUI;

        updateEnabled();
    }


    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;

        updateEnabled();
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        // Does nothing when no settings view is set. The settings dialog is attached to the active
        // frame only while it is being shown.
        if (settingsView != null) {
            DialogHolder.attachToActiveFrame(settingsView);
            settingsView.setVisible(true);
            if (settingsView != null)
                DialogHolder.detachFromWindow(settingsView);

            // After the dialog returns, the settings key is saved when isSaved is false and
            // unsaved otherwise; prepareSave runs only before a save.
            SavedViews savedViews = App.getInstance().getSavedViews();

            if (!settingsView.isSaved()) {
                App.getInstance().prepareSave();
                savedViews.save(settingsView.getSettings().getKey());
            } else
                savedViews.unsave(settingsView.getSettings().getKey());

        }
    }


    private void updateEnabled() {
        // Both conditions must hold. For example, with a dialog set but suppressed still true, the
        // action stays disabled.
        setEnabled(!suppressed && (settingsView != null));
    }
}
