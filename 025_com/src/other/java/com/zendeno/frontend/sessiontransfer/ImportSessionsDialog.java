/*
 * Lists the sessions of a separately set config manager and, once the dialog has closed, copies
 * the checked ones into the global registry under new ids and saves it.
 */
package com.zendeno.frontend.sessiontransfer;

import com.welneria.framework.gui.ParentWindow;
import com.zendeno.config.ConfigRegistry;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.DialogUtil;

import java.util.List;

import javax.swing.JOptionPane;

/**
 * Import dialog where sessions from the given session manager can be selected and imported.
 */
public class ImportSessionsDialog extends SessionSelectionDialog {

    /**
     * Source of the offered sessions; it must be set before the dialog is shown, as showing it
     * builds the list from this manager.
     */
    private ConfigRegistry sessionManager;

    public ImportSessionsDialog(ParentWindow parent) {
        super(parent);
    }

    public void setSessionManager(ConfigRegistry sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    protected ConfigRegistry getSessionManager() {
        return sessionManager;
    }

    @Override
    protected String getNoSessionMessage() {
        return com.zendeno.frontend.tags.Messages.getString("no.session.selected.import.message");
    }

    @Override
    protected String getTitleText() {
        return com.zendeno.frontend.tags.Messages.getString("select.sessions.for.import.title");
    }

    @Override
    protected void okPressed() {
        super.okPressed();
        // Stays open when no session was checked, so nothing is imported.
        if (isVisible()) return;

        ConfigRegistry registry = ConfigRegistry.getInstance();
        List<SessionConfig> selectedSessions = getSelectedSessions();
        for (SessionConfig selectedSession : selectedSessions) {
            // Each imported session gets the next id of the global registry; the registry is saved
            // once after all are added.
            selectedSession.setId(registry.nextSessionId());
            registry.getSessions().add(selectedSession);
        }
        registry.save();

        DialogUtil.showMessage(getParent(), com.zendeno.frontend.tags.Messages.getString("import.successful.alert"),
                com.zendeno.frontend.tags.Messages.getString("import.successful.message", selectedSessions.size()), JOptionPane.INFORMATION_MESSAGE);
    }

}
