/*
 * The base for view settings dialogs that hooks loading and applying into showing the dialog and
 * pressing OK. setVisible(true) calls onShow before the window appears, and okPressed calls
 * shouldShow, continuing to the base dialog's OK handling only when it returns true. Subclasses
 * supply the ViewSettings object, and getSession gives them the probe configuration as the place
 * where settings are read and written.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.TabbedDialog;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.ViewSettingsCollection;
import com.zendeno.settings.view.ViewSettings;

public abstract class ViewSettingsDialog<F extends ActiveViewHolder> extends TabbedDialog {
    private static final int DEFAULT_WIDTH = -350;
    private static final int DEFAULT_HEIGHT = -400;

    /**
     * The frontend supplies the owner window at construction and is later returned by getFrontend.
     */
    private F frontend;

    public ViewSettingsDialog(F frontend) {
        super(frontend.getOwnerWindow());
        this.frontend = frontend;
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            // Values are loaded before the window becomes visible; hiding the dialog does not call
            // onShow.
            onShow();
        }
        super.setVisible(b);
    }

    public abstract ViewSettings getSettings();

    protected abstract void onShow();

    protected abstract boolean shouldShow();

    @Override
    protected String getDefaultTitle() {
        return FrontendMessages.getMessage("view.settings.title");
    }

    protected F getFrontend() {
        return frontend;
    }

    @Override
    protected void okPressed() {
        // A false result leaves the dialog open and skips the base OK handling.
        if (shouldShow()) {
            super.okPressed();
        }
    }

    @Override
    protected void initUI() {
        super.initUI();
        // Help is set up on the root pane after the base UI exists, using the help id of this
        // dialog.
        Dialogs.getInstance().installHelp(getRootPane(), getHelpId());
    }

    @Override
    protected int getDefaultWidth() {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getDefaultHeight() {
        return DEFAULT_HEIGHT;
    }

    protected ViewSettingsCollection getSession() {
        // Every subclass reads its settings from this global probe configuration.
        return ConfigManager.getInstance().getProbeConfig();
    }

    public void close() {
        // Disposes the dialog directly, without running shouldShow.
        dispose();
    }
}
