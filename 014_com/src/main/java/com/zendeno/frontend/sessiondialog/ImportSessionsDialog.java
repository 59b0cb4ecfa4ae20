/*
 * Dialog that copies checked sessions from another ProfilerConfig into the global one, giving each
 * a new session id and saving asynchronously.
 */
package com.zendeno.frontend.sessiondialog;

import com.welneria.framework.gui.CascadingFrame;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;

import java.util.List;

import javax.swing.JOptionPane;

public class ImportSessionsDialog extends SessionSelectDialog {
    /**
     * Source of the offered sessions; it must be set before the dialog is shown, since showing it
     * loads the list from here.
     */
    private ProfilerConfig sessionManager;

    public ImportSessionsDialog(CascadingFrame parent) {
        super(parent);
    }

    public void setSessionManager(ProfilerConfig sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    protected ProfilerConfig getLayoutConstraints() {
        return sessionManager;
    }

    @Override
    protected String getActionName() {
        return "import";
    }

    @Override
    protected void initialize() {
        super.initialize();
        
        if (this.isVisible()) return; // dialog was not closed
        
        ProfilerConfig mainConf = ProfilerConfig.getInstance();
        List<SessionConfig> sessions = getSelectedSessions();
        // Each imported session gets a new id from the global config before being added, so its id
        // follows the target's sequence rather than the source's.
        for (SessionConfig sess : sessions) {
            sess.setSessionId(mainConf.nextSessionId());
            mainConf.getSessions().add(sess);
        }
        
        mainConf.saveAsync();
        
        int count = sessions.size();
        DialogUtil.showMessage(getParent(), "Import successful", "Successfully imported " + count + " session" + 
                (count == 1 ? "" : "s"), JOptionPane.INFORMATION_MESSAGE);
    }
}
