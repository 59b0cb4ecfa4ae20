/*
 * Dialog that lets the user pick one saved session configuration and confirm it with an Open
 * button. It hosts an OpenSessionPanel and listens to it in two ways. The panel's openEnabled
 * property decides whether the OK button is enabled, and an action event from the panel, such as a
 * double-click on a session, acts like pressing OK. getSelectedSession returns the panel's current
 * single selection, or null if there is none.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.gui.DialogBase;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.FrontendContext;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.JComponent;

public class OpenSessionDialog extends DialogBase {
    private static final int DEFAULT_WIDTH = 500;
    private static final int DEFAULT_HEIGHT = 350;
    private FrontendContext mainFrame;
    private OpenSessionPanel panel;

    public OpenSessionDialog(FrontendContext frontendContext) {
        super(frontendContext.getParentFrame());
        this.mainFrame = frontendContext;
        initDialog();
    }

    @Override
    protected String getDialogTitle() {
        return "Open Session";
    }

    @Override
    protected JComponent getContentComponent() {
        return this.panel;
    }

    public SessionConfig getSelectedSession() {
        return this.panel.getSession();
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Only events whose source is the panel trigger OK; all other events go to the base
        // dialog.
        if (actionEvent.getSource() == this.panel) {
            performOk();
        } else {
            super.actionPerformed(actionEvent);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        if (propertyChangeEvent.getSource() != this.panel || !propertyChangeEvent.getPropertyName().equals(SessionPanel.OPEN_ENABLED_PROPERTY)) {
            super.propertyChange(propertyChangeEvent);
        } else {
            getOkButton().setEnabled(((Boolean) propertyChangeEvent.getNewValue()).booleanValue());
        }
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Showing the dialog reloads the session list from ConfigManager and starts with OK
            // disabled until exactly one session is selected.
            this.panel.reset();
            getOkButton().setEnabled(false);
        } else {
            // Hiding the dialog saves the session list if sessions were moved up or down.
            this.panel.refresh();
        }
        super.setVisible(visible);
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
    protected void createComponents() {
        super.createComponents();
        // compact is false here, so the panel's layout uses zero insets.
        this.panel = new OpenSessionPanel(this.mainFrame, this, false);
        getOkButton().setText("Open");
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        this.panel.addPropertyChangeListener(this);
    }
}
