/*
 * A base for tabbed settings dialogs owned by a frontend window. Subclasses supply the settings
 * group, an `initSettings` hook that `setVisible(true)` runs before showing, and an `isClosable`
 * check that an OK press must pass before the superclass handles it. `setupDialog` registers the
 * root pane and main component with the shared GUI context, and `getConfig` returns the global
 * preferences.
 */
package com.zendeno.frontend.heapwalker;

import com.welneria.framework.gui.TabbedDialog;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.Settings;
import com.zendeno.config.view.SettingsGroup;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.windows.FrontendWindow;
import com.zendeno.frontend.export.ViewComponent;
import com.zendeno.frontend.FrontendMessages;

public abstract class SettingsPage<F extends FrontendWindow> extends TabbedDialog {
    private static final int MIN_WIDTH = -350;
    private static final int MIN_HEIGHT = -400;

    private F frontend;

    /**
     * The dialog is parented to the frontend's owner window, and the frontend itself is kept so
     * subclasses can reach it through `getFrontend`.
     */
    public SettingsPage(F frontend) {
        super(frontend.getOwnerWindow());
        this.frontend = frontend;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            initSettings();
        }
        super.setVisible(visible);
    }

    public abstract SettingsGroup getSettings();

    protected abstract void initSettings();

    protected abstract boolean isClosable();

    @Override
    protected String getDefaultTitle() {
        return FrontendMessages.getMessage("view.settings.title");
    }

    protected F getFrontend() {
        return frontend;
    }

    @Override
    protected void okPressed() {
        // When `isClosable` returns false, the superclass OK handling is skipped entirely.
        if (isClosable()) {
            super.okPressed();
        }
    }

    @Override
    protected void setupDialog() {
        super.setupDialog();
        Dialogs.getGuiContext().registerRootPane(getRootPane(), getMainComponent());
    }

    @Override
    protected int getMinWidth() {
        return MIN_WIDTH;
    }

    @Override
    protected int getMinHeight() {
        return MIN_HEIGHT;
    }

    protected Settings getConfig() {
        return ConfigManager.getInstance().getPreferences();
    }

    public void close() {
        dispose();
    }

    public void onChange(ViewComponent viewComponent) {
    }
}
