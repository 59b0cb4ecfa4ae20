/*
 * The general-settings tab for default session settings, with one button that edits them and one
 * that resets them. Editing opens a SessionSettingsDialog on App's default session settings and
 * saves the application unless the dialog was canceled. Resetting calls App directly and confirms
 * with a message, so applySettings has nothing left to write.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.SettingsTab;
import com.zendeno.backend.App;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.settings.SessionSettingsDialog;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class SessionDefaultsPanel extends SettingsTab {
    // ---------------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------------

    public static final String editDefaultsButtonName = "editDefaultsButton";
    /**
     * Fixed component names set on the two buttons, so they can be found by name.
     */
    public static final String resetDefaultsButtonName = "resetDefaultsButton";
    
    // ---------------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------------

    private JButton editDefaultsButton;
    private JButton resetDefaultsButton;

    private SessionSettingsDialog sessionDefaultsEditor;
    
    // ---------------------------------------------------------------------------
    // Constructors/initializers
    // ---------------------------------------------------------------------------

    public SessionDefaultsPanel(GeneralSettingsDialog dlg) {
        super(dlg);
        createButtons();
        layoutComponents();
    }

    @Override
    public boolean applySettings() {
        return true;
    }

    private void createButtons() {
        editDefaultsButton = new JButton(FrontendMessages.getMessage("edit.default.session.settings.action"));
        editDefaultsButton.setName(editDefaultsButtonName);
        // Both buttons call private handlers that act immediately, without waiting for the
        // dialog's apply step.
        editDefaultsButton.addActionListener(e -> onEditDefaults());
        resetDefaultsButton = new JButton(FrontendMessages.getMessage("reset.default.session.settings.action"));
        resetDefaultsButton.setName(resetDefaultsButtonName);
        resetDefaultsButton.addActionListener(e -> onResetDefaults());
    }

    private void layoutComponents() {
        setLayout(new MigLayout(" wrap", "[grow]"));
        add(new HtmlLabel(FrontendMessages.getMessage("general.settings.default.info.label")), "growx, wrap para");
        add(editDefaultsButton, "wrap para");
        add(new HtmlLabel(FrontendMessages.getMessage("general.settings.default.reset.info.label")), "growx, wrap para");
        add(resetDefaultsButton);
    }

    private void onEditDefaults() {
        // The editor is created once, with the settings dialog's window as its owner, and reused
        // after that.
        if (sessionDefaultsEditor == null)
            sessionDefaultsEditor = new SessionSettingsDialog(getSettingsDialog().getWindow());
        // The current default session settings are handed over on every opening rather than once
        // at creation.
        sessionDefaultsEditor.setSessionConf(App.getInstance().getDefaultSessionSettings());
        sessionDefaultsEditor.setVisible(true);
        // The application is saved only when the dialog was not canceled.
        if (!sessionDefaultsEditor.isCanceled())
            App.getInstance().save();
    }

    private void onResetDefaults() {
        // The reset happens without asking for confirmation; the message afterwards only reports
        // it.
        App.getInstance().resetDefaultSessionSettings();
        FrontendUi.showMessage(this, FrontendMessages.getMessage(".default.session.settings.reset.alert"), null, JOptionPane.INFORMATION_MESSAGE);
    }
}
