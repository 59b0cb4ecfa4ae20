/*
 * Shows a dialog holding only a non-compact AvailableSessionsPanel, with the OK button labelled as
 * the open action. The panel's openEnabled changes switch OK on and off. getSelectedSession reads
 * the chosen session after the dialog closes, and hiding the dialog saves any pending list edits.
 */
package com.zendeno.frontend.start;

import com.welneria.framework.gui.BaseDialog;
import com.zendeno.config.AgentConfig;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.JComponent;

public class StartSessionDialog extends BaseDialog {
    private static final int DEFAULT_WIDTH = 500;
    private static final int DEFAULT_HEIGHT = 350;
    private FrontendSession mainFrame;
    private AvailableSessionsPanel sessionPanel;

    public StartSessionDialog(FrontendSession mainFrame) {
        super(mainFrame.getWindow());
        this.mainFrame = mainFrame;
        setUp();
    }

    @Override
    protected String getDialogTitle() {
        return FrontendMessages.getMessage("start.session.title");
    }

    @Override
    protected JComponent createContentPanel() {
        return sessionPanel;
    }

    public AgentConfig getSelectedSession() {
        return sessionPanel.getHelpTopic();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // An action event from the session panel itself confirms the dialog directly.
        if (e.getSource() == sessionPanel) {
            onConfirm();
        } else {
            super.actionPerformed(e);
        }

    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == sessionPanel && evt.getPropertyName().equals("openEnabled")) {
            getOkButton().setEnabled((Boolean) evt.getNewValue());
        } else {
            super.propertyChange(evt);
        }

    }

    @Override
    public void setVisible(boolean show) {
        if (show) {
            // Reloads the list from ConfigManager and keeps OK disabled until the panel reports
            // openEnabled as true.
            sessionPanel.resetOpenState();
            getOkButton().setEnabled(false);
        } else {
            // Hiding, whether by OK or by cancel, saves pending add or remove edits through
            // reloadSessions.
            sessionPanel.reloadSessions();
        }

        super.setVisible(show);
    }

    @Override
    protected int getDefaultWidth() {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getDefaultHeight() {
        return DEFAULT_HEIGHT;
    }

    @Override
    protected void init() {
        super.init();
        // Built here because both createContentPanel and addListeners read sessionPanel. Passing
        // false selects the layout with no insets.
        this.sessionPanel = new AvailableSessionsPanel(this.mainFrame, this, false);
        getOkButton().setText(FrontendMessages.getMessage("open.action"));
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        this.sessionPanel.addPropertyChangeListener(this);
    }
}
