/*
 * Opens the settings dialog of the current view. After the dialog closes, it either saves the
 * configuration or removes the dialog's settings listener, depending on whether the dialog was
 * canceled. The caller supplies the dialog through a view provider and can disable the action.
 * Both setters recompute the enabled state, so the order in which they are called does not matter.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.ViewProvider;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.ViewSettings;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.ManagedWindow;
import com.zendeno.frontend.settings3.ViewSettingsDialog;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class ViewSettingsAction extends ToolbarAction {
    private static final Icon icon16 = DialogUtil.getIcon("view_settings_16.png");
    private static final Icon icon24 = DialogUtil.getIcon("view_settings_24.png");
    
    private ViewProvider<? extends ViewSettingsDialog<?>> viewProvider;
    /**
     * Starts true, so the action stays off until setSettingsDisabled(false) has been called and a
     * non-null provider has been set.
     */
    private boolean settingsDisabled = true;

    public ViewSettingsAction() {
        setEnabled(false);
        setActionName(FrontendMessages.getMessage("view.settings.action"));
        setToolbarText(FrontendMessages.getMessage("view.settings.toolbar"));
        putValue(Action.SMALL_ICON, icon16);
        putValue("largeIcon", icon24);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("view.settings.description"));
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T, ShortcutMenu.menuShortcutMask));
    }

    public void setViewProvider(ViewProvider<? extends ViewSettingsDialog<?>> viewProvider) {
        this.viewProvider = viewProvider;
        updateEnabled();
    }

    public void setSettingsDisabled(boolean settingsDisabled) {
        this.settingsDisabled = settingsDisabled;
        updateEnabled();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Checked again here because actionPerformed can be called regardless of the enabled
        // state.
        if (viewProvider == null) {
            return;
        }

        ViewSettingsDialog dialog = viewProvider.get();
        ManagedWindow.setDefaultOwner(dialog);
        dialog.setVisible(true);
        // closeWindow runs straight after setVisible returns, and the cancel state is read only
        // after that.
        ManagedWindow.closeWindow(dialog);

        ViewSettings settings = ConfigManager.getInstance().getProbeConfig();
        // When the dialog is accepted, the configuration is saved asynchronously and the dialog's
        // settings id is added as a listener; when it is canceled, that id is removed.
        if (!dialog.isCanceled()) {
            ConfigManager.getInstance().saveAsync();
            settings.addListener(dialog.getSettings().getId());
        }
        else {
            settings.removeListener(dialog.getSettings().getId());
        }
    }

    private void updateEnabled() {
        setEnabled(!settingsDisabled &&  viewProvider != null);
    }
}
