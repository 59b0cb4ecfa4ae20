/*
 * Runs an OK/cancel dialog around one QuickAttachPanel and hands the panel's choices to the
 * caller: filter, session type, session config, JVM and connection options. The panel talks back
 * in two ways. An action event from it is treated as accept, and an "openEnabled" property change
 * switches the OK button on or off. Showing the dialog resets the panel and disables OK, so each
 * opening starts fresh. The JVM and connection getters return null after a cancel.
 */
package com.zendeno.frontend.startcenter.attach;

import com.zendeno.attach.JvmInstance;
import com.zendeno.attach.connection.ConnectionOptions;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.startcenter.PageType;
import com.zendeno.model.SessionConfig;
import com.zendeno.profiling.options.SessionType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Stand-alone attach dialog around one QuickAttachPanel. It passes the FrontendFrame as the profile
 * data source.
 */
public class AttachChooser extends AttachPage implements ActionListener {
    private QuickAttachPanel quickAttachPanel;

    public AttachChooser(FrontendFrame owner) {
        super(owner);

        init();
    }

    public PageType getAttachFilter() {
        return quickAttachPanel.getAttachFilter();
    }

    public SessionType getTargetConfig() {
        return quickAttachPanel.getAttachSettings();
    }

    public SessionConfig getSessionConf() {
        return quickAttachPanel.getSessionConf();
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        FrontendFrame frontend = getHost();
        // This dialog is passed as the action listener, so an action fired by the panel arrives in
        // actionPerformed below and is treated as accept.
        quickAttachPanel = new QuickAttachPanel(frontend, this, frontend);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        quickAttachPanel.addPropertyChangeListener(this);
    }

    @Override
    protected void buildPanel(JPanel panel) {
        quickAttachPanel.addPanelsTo(panel);
    }

    @Override
    protected JComponent getContent() {
        return quickAttachPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == quickAttachPanel) {
            onAccept();
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == quickAttachPanel && evt.getPropertyName().equals("openEnabled")) {
            // Mirrors the panel's readiness onto the OK button. Other property changes go to the
            // superclass.
            getOkButton().setEnabled((Boolean) evt.getNewValue());
        } else {
            super.propertyChange(evt);
        }
    }

    @Override
    public void setVisible(boolean v) {
        if (v) {
            quickAttachPanel.reset();
            getOkButton().setEnabled(false);
            quickAttachPanel.onShow();
        } else {
            quickAttachPanel.onHide();
        }
        // Called with false both on show and on hide. QuickAttachPanel.onVisibilityChanged
        // refreshes its current mode panel before delegating.
        quickAttachPanel.onVisibilityChanged(false);
        super.setVisible(v);
    }

    public JvmInstance getAttachedJvm() {
        // A cancelled dialog yields null, so callers can treat null as "no attach target".
        return isCanceled() ? null : quickAttachPanel.getAttachedJvm();
    }

    public ConnectionOptions getConnectionOptions() {
        return isCanceled() ? null : quickAttachPanel.getConnectionOptions();
    }

    @Override
    protected void onAccept() {
        // Any accept request is ignored, and the dialog stays open, until the current mode allows
        // attaching.
        if (quickAttachPanel.isAttachEnabled()) {
            super.onAccept();
        }
    }
}
