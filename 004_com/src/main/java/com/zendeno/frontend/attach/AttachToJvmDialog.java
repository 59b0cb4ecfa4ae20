/*
 * A dialog that wraps one QuickAttachPanel and turns its events into dialog behavior. An action
 * event from the panel presses OK, and the panel's openEnabled property changes switch the OK
 * button, which is relabeled with the open text. Showing the dialog resets and activates the panel
 * with OK disabled, and hiding it deactivates the panel. OK closes the dialog only when the
 * panel's checkInput passes, and getAttachInfo returns null after a cancel.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.gui.AbstractDialog;
import com.zendeno.attach.AttachableInfo;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.start.AttachModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class AttachToJvmDialog extends AbstractDialog implements ActionListener, PropertyChangeListener {
    private QuickAttachPanel quickAttachPanel;

    private MainWindow owner;

    public AttachToJvmDialog(MainWindow owner) {
        super(owner.getWindow());
        this.owner = owner;
        initDialog();
    }

    public AttachModel getAttachModel() {
        return quickAttachPanel.getAttachModel();
    }

    public SessionConfig getSessionConfig() {
        return quickAttachPanel.getSessionConfig();
    }

    @Override
    protected String getDialogTitle() {
        return FrontendMessages.getMessage("attach.to.jvm.title");
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // Standalone is false, so the panel is laid out with zero insets inside the dialog; the
        // owner serves both as the frame session and as the session config provider.
        quickAttachPanel = new QuickAttachPanel(owner, this, owner, false);
        
        getOkButton().setText(FrontendMessages.getMessage("open.action"));
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();

        // OK stays disabled until the panel reports a usable selection through an openEnabled
        // property change.
        getOkButton().setEnabled(false);
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        quickAttachPanel.addPropertyChangeListener(this);
    }

    @Override
    protected void addButtonPanelExtras(JPanel parent) {
        super.addButtonPanelExtras(parent);

        quickAttachPanel.setupButtonPanel(parent);
    }

    @Override
    protected JComponent getContentComponent() {
        return quickAttachPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // An action event fired by the panel counts as pressing OK, so it goes through the same
        // checkInput check.
        if (e.getSource() == quickAttachPanel) {
            okPressed();
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        if (e.getSource() == quickAttachPanel && e.getPropertyName().equals("openEnabled")) {
            getOkButton().setEnabled((Boolean) e.getNewValue());
        }
    }

    @Override
    public void setVisible(boolean b) {
        // Each show clears earlier input and disables OK before the current attach-type panel is
        // activated; each hide deactivates it, so only a visible dialog has an active panel.
        if (b) {
            quickAttachPanel.reset();
            getOkButton().setEnabled(false);
            quickAttachPanel.activate();
        } else {
            quickAttachPanel.deactivate();
        }
        quickAttachPanel.updateOpenEnabled(false);
        super.setVisible(b);
    }

    @Override
    protected int getDefaultWidth() {
        return 600;
    }

    @Override
    protected int getDefaultHeight() {
        return 500;
    }

    public AttachableInfo getAttachInfo() {
        // Null signals that the dialog was cancelled and nothing was chosen.
        return isCanceled() ? null : quickAttachPanel.getAttachInfo();
    }

    @Override
    protected void okPressed() {
        // Invalid input leaves the dialog open; the check is passed on to the selected attach-type
        // panel.
        if (quickAttachPanel.checkInput()) {
            super.okPressed();
        }
    }
}
