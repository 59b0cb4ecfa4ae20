/*
 * Standalone attach dialog that wraps an AttachTabs page. The page's openEnabled property drives
 * the OK button, and its action events apply the dialog. Queries for status, session, filter,
 * agent settings and recording go to the page. createButtons creates the page and addListeners
 * then registers on it, so the page exists first.
 */
package com.zendeno.frontend.attach.containers;

import com.zendeno.attach.AgentSettings;
import com.zendeno.attach.jfr.JfrRecording;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.startcenter.ActionType;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings2.SessionType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class SessionAttachPanel extends AttachPageBase implements ActionListener {

    private AttachTabs selectPanel;

    public SessionAttachPanel(FrontendContext owner) {
        super(owner);
        initialize2();
    }

    public ActionType getStatus() {
        return selectPanel.getActionType();
    }

    public SessionType getSettings() {
        return selectPanel.getFilter();
    }
    
    public SessionConfig2 getSessionConf() {
        return selectPanel.getSelectedSession();
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        FrontendContext credentials = getCredentials();
        // The frontend context serves as both the view holder and the configuration source; this
        // dialog receives the page's action events.
        selectPanel = new AttachTabs(credentials, this, credentials);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        selectPanel.addPropertyChangeListener(this);
    }

    @Override
    protected void wrapWithToolBar(JPanel buttonPanel) {
        // Gives every attach mode panel a chance to add controls to this dialog's button panel.
        selectPanel.onPanelAdded(buttonPanel);
    }

    @Override
    protected JComponent getScaledSavedBounds() {
        return selectPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == selectPanel) {
            // An action from the page goes straight to applySize instead of the inherited
            // handling.
            applySize();
            return;
        }
        super.actionPerformed(e);
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        if (e.getSource() == selectPanel && e.getPropertyName().equals("openEnabled")) {
            // Only openEnabled from the page toggles OK; every other event goes to the superclass.
            getOkButton().setEnabled((Boolean) e.getNewValue());
            return;
        }
        super.propertyChange(e);
    }

    @Override
    public void setVisible(boolean on) {
        if (on) {
            // On show the page's open state is reset and OK is disabled before the page is shown,
            // so OK waits for a fresh openEnabled event. Both branches then call setActive(false),
            // which still runs the current panel's onActivate.
            selectPanel.resetOpenEnabled();
            getOkButton().setEnabled(false);
            selectPanel.onShow();
        }
        else {
            selectPanel.onHide();
        }
        selectPanel.setActive(false);
        super.setVisible(on);
    }

    public AgentSettings getAttachInfo() {
        return isReady() ? null : selectPanel.getAttachInfo();
    }

    public JfrRecording getAttachProfile() {
        return isReady() ? null : selectPanel.getAttachProfile();
    }

    @Override
    protected void applySize() {
        // Applying is skipped unless the selected attach mode reports itself selectable.
        if (selectPanel.isSelectable()) {
            super.applySize();
        }
    }

}
