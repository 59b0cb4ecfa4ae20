/*
 * Base for the view-settings dialogs. Subclasses build controls, copy a settings object into them
 * in loadSettings and copy the controls back in saveSettings. Showing the dialog always reloads
 * the controls from the current settings. OK closes the dialog only when saveSettings returns
 * true, so a subclass can reject input by returning false and keep the dialog open. Settings come
 * from the probe configuration held by the ConfigManager singleton.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.BaseDialog;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.ViewSettings;
import com.zendeno.settings.view.ViewBase;

public abstract class DetailViewBase<F extends FrontendContext> extends BaseDialog {
    private static final int DEFAULT_WIDTH = -350;
    private static final int DEFAULT_HEIGHT = -400;
    private F frontend;

    public DetailViewBase(F frontend) {
        super(frontend.getParentWindow());

        this.frontend = frontend;
    }

    @Override
    public void setVisible(boolean visible) {
        // Reloading on every show discards edits left over from an earlier, cancelled showing. It
        // runs before super.setVisible, so the controls are already filled when the dialog
        // appears.
        if (visible) {
            loadSettings();
        }

        super.setVisible(visible);
    }

    public abstract ViewBase getSettings();

    protected abstract void loadSettings();
    protected abstract boolean saveSettings();

    @Override
    protected String getDialogTitle() {
        return "View settings";
    }

    protected F getFrontend() {
        return frontend;
    }

    @Override
    protected void okPressed() {
        // the dialog is only closed if the settings could be applied
        if (saveSettings()) {
            super.okPressed();
        }
    }

    @Override
    protected void setupControls() {
        super.setupControls();

        DialogUtil.getInstance().configureRootPane(getRootPane(), getDefaultButton());
    }

    @Override
    protected int getDefaultWidth() {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getDefaultHeight() {
        return DEFAULT_HEIGHT;
    }

    protected ViewSettings getSessionSettings() {
        return ConfigManager.getInstance().getProbeConfig();
    }

    public void close() {
        dispose();
    }
}
