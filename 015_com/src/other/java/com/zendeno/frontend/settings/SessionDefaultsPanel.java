/*
 * Settings page with two buttons that act on the default session settings right away: Edit opens a
 * session settings dialog on the default session, and Reset restores it. Because the buttons save
 * or reset directly, applyChanges has nothing left to do and always succeeds.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.SettingsPage;
import com.zendeno.config.ConfigManager;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.dialogs.SessionSettingsDialog;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import net.miginfocom.swing.MigLayout;

public class SessionDefaultsPanel extends SettingsPage {
    /**
     * These names are set on the buttons so that code can find them by name.
     */
    public static final String EDIT_BUTTON_NAME = "editDefaultsButton";
    public static final String RESET_BUTTON_NAME = "resetDefaultsButton";

    private JButton editButton;
    private JButton resetButton;
    private SessionSettingsDialog defaultsDialog;

    public SessionDefaultsPanel(GeneralSettingsDialog parentDialog) {
        super(parentDialog);

        createButtons();
        createLayout();
    }

    @Override
    public boolean applyChanges() {
        // Edits are saved when the defaults dialog closes, and resets happen at once, so nothing
        // is pending here.
        return true;
    }

    private void createButtons() {
        editButton = new JButton("Edit Default Session Settings");
        editButton.setName(EDIT_BUTTON_NAME);
        editButton.addActionListener(event -> editDefaults());

        resetButton = new JButton("Reset Default Session Settings");
        resetButton.setName(RESET_BUTTON_NAME);
        resetButton.addActionListener(event -> resetDefaults());
    }

    private void createLayout() {
        setLayout(new MigLayout(" wrap", "[grow]"));
        add(new HtmlLabel("When you create a new session, the initial session settings will"
                + " be copied from the default session settings."), "growx, wrap para");
        add(editButton, "wrap para");
        add(new HtmlLabel("If you have modified the default session settings, you may wish"
                + " to restore the initial settings."), "growx, wrap para");
        add(resetButton);
    }

    private void editDefaults() {
        // The dialog is created on first use and reused afterwards.
        if (defaultsDialog == null) {
            defaultsDialog = new SessionSettingsDialog(getSettingsDialog().getDialogParent());
        }
        // The current default session is set on each open, so the dialog never edits a stale
        // object.
        defaultsDialog.setSessionConf(ConfigManager.getInstance().getDefaultSession());
        defaultsDialog.setVisible(true);
        // isCanceled is checked as soon as setVisible returns. Only a non-cancelled edit triggers
        // the asynchronous save.
        if (!defaultsDialog.isCanceled()) {
            ConfigManager.getInstance().saveAsync();
        }
    }

    private void resetDefaults() {
        // The reset runs without a confirmation step and is followed only by an information
        // message.
        ConfigManager.getInstance().resetDefaultSession();
        Dialogs.showMessage(this, "The default session settings have been reset.", null, JOptionPane.INFORMATION_MESSAGE);
    }
}
