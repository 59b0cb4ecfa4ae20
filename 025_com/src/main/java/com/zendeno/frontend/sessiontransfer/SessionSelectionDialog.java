/*
 * Base dialog that lists the sessions of a config manager as check boxes and requires at least one
 * to be checked before the dialog can be confirmed. Subclasses supply the manager, the warning
 * text and the follow-up work, reading the checked sessions through getSelectedSessions after
 * okPressed has closed the dialog. The list model is rebuilt from the manager each time the dialog
 * is shown.
 */
package com.zendeno.frontend.sessiontransfer;

import com.welneria.framework.gui.ScrollingList;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.lists.CheckBoxListModel;
import com.jidesoft.swing.CheckBoxList;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Window;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Abstract dialog for selecting sessions that can be imported or exported.
 */
public abstract class SessionSelectionDialog extends AbstractDialog {

    private static final int PREFERRED_WIDTH = 500;
    private static final int PREFERRED_HEIGHT = 400;
    private ScrollingList sessionListPanel;
    private CheckBoxList sessionList;
    private CheckBoxListModel<SessionConfig> sessionListModel;

    public SessionSelectionDialog(Window parent) {
        super(parent);
        // Dialog construction runs from this constructor, before any subclass fields are assigned.
        initDialog();
    }

    protected abstract ConfigManager getSessionManager();

    protected abstract String getNoSessionMessage();

    @Override
    protected void createButtons() {
        super.createButtons();
        // createContent adds sessionListPanel, so the list must already exist when the content is
        // built.
        sessionList = new CheckBoxList();
        sessionListPanel = new ScrollingList(sessionList);
    }

    @Override
    protected JComponent createContent() {
        JPanel panel = new JPanel(new MigLayout("wrap", "[grow]", "[][grow][]"));
        panel.add(new JLabel(FrontendMessages.getMessage("available.sessions.label")));
        panel.add(sessionListPanel, "grow");
        return panel;
    }

    @Override
    protected int getInitialWidth() {
        return PREFERRED_WIDTH;
    }

    @Override
    protected int getInitialHeight() {
        return PREFERRED_HEIGHT;
    }

    @Override
    public void setVisible(boolean vis) {
        if (vis) {
            // Each showing rebuilds the model from the current sessions of the manager, so earlier
            // checks are dropped.
            populateSessions();
        }
        super.setVisible(vis);
    }

    private void populateSessions() {
        List<SessionConfig> sessions = getSessionManager().getSessions();
        sessionListModel = new CheckBoxListModel<SessionConfig>(sessions, sessionList);
        sessionList.setModel(sessionListModel);
    }

    @Override
    protected void okPressed() {
        // With nothing checked the dialog stays open and focus returns to the list; the model
        // exists here because setVisible(true) built it.
        if (sessionListModel.getCheckedItems().size() == 0) {
            sessionList.requestFocus();
            DialogUtil.showMessage(this, com.zendeno.frontend.FrontendMessages.getMessage("no.session.selected.alert"),
                    getNoSessionMessage(), JOptionPane.WARNING_MESSAGE);
        } else {
            super.okPressed();
        }
    }

    protected List<SessionConfig> getSelectedSessions() {
        return sessionListModel.getCheckedItems();
    }

}
