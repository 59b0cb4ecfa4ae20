/*
 * Hosts a RemoteAttachPanel in a dialog and relays events between the two. The panel's
 * "openEnabled" property changes and refreshOpenState calls drive the OK button, and both panel
 * action events and submit go through doOk. doOk closes the dialog only when the panel reports a
 * valid selection; otherwise the panel is asked to resolve one and the dialog stays open. After
 * closing, callers read the result through getSelectedJvm, getSettings or getSelection.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.gui.BaseDialog;
import com.zendeno.attach.AttachableInfo;
import com.zendeno.backend.HelpTopic;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.start.AttachModel;
import com.zendeno.frontend.docker.RemoteAttach;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class AttachToJvmDialog2 extends BaseDialog implements AttachPanelListener, ActionListener {

    private RemoteAttachPanel panel;
    private MainWindow owner;
    private RemoteAttach config;
    private List<AttachableInfo> jvms;

    /**
     * Fields are assigned before buildDialog, since createComponents reads config and jvms.
     */
    public AttachToJvmDialog2(MainWindow owner, RemoteAttach config, List<AttachableInfo> jvms) {
        super(owner.getFrame());
        this.owner = owner;
        this.config = config;
        this.jvms = jvms;
        buildDialog();
    }

    public AttachModel getSettings() {
        return panel.getSettings();
    }

    public SessionConfig getSelection() {
        return panel.getSelection();
    }

    @Override
    public void closeDialog() {
        closeWindow();
    }

    @Override
    protected String getDialogTitle() {
        return FrontendMessages.getMessage("attach.to.jvm.title");
    }

    @Override
    protected Component getContentComponent() {
        return panel.getView();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // The other overrides use panel without a null check, so they need this to have run first.
        panel = new RemoteAttachPanel(this, config, jvms);
        getOkButton().setText(FrontendMessages.getMessage("open.action"));
    }

    @Override
    protected void disableOkButton() {
        super.disableOkButton();
        getOkButton().setEnabled(false);
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        panel.addPropertyChangeListener(this);
    }

    @Override
    protected void layoutPanel(JPanel panel) {
        super.layoutPanel(panel);
        // Here the parameter panel is the dialog's layout panel and this.panel is the attach
        // panel, which adds itself to it.
        this.panel.addTo(panel);
    }

    @Override
    protected JComponent getMainComponent() {
        return panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == panel) {
            doOk();
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only "openEnabled" events from the attach panel set the OK button, with the new value
        // cast to Boolean; every other event goes to the superclass.
        if (evt.getSource() == panel && evt.getPropertyName().equals("openEnabled")) {
            getOkButton().setEnabled((Boolean) evt.getNewValue());
        } else {
            super.propertyChange(evt);
        }
    }

    @Override
    public void setVisible(boolean b) {
        // The panel is told about the change and the OK button is resynced before the superclass
        // shows or hides the window.
        panel.onVisibilityChange(b);
        refreshOpenState(false);
        super.setVisible(b);
    }

    @Override
    protected int getPreferredWidth() {
        return 600;
    }

    @Override
    protected int getPreferredHeight() {
        return 500;
    }

    /**
     * If the dialog has been cancelled, null is returned, even if a selection has been made.
     *
     * @return the selected {@link AttachableInfo}, unless the dialog has been
     * cancelled.
     */
    public AttachableInfo getSelectedJvm() {
        return isCancelled() ? null : panel.getSelectedJvm();
    }

    @Override
    protected void doOk() {
        // Without a valid selection the dialog stays open, and the panel tries to resolve a
        // selection instead.
        if (panel.hasValidSelection()) {
            super.doOk();
        } else {
            panel.resolveSelection();
        }
    }

    @Override
    public HelpTopic getHelpTopic() {
        return owner;
    }

    @Override
    public void refreshOpenState(boolean stateChange) {
        // Reloads the panel content first, so isOpenEnabled reflects the current list when the
        // button is set.
        panel.refreshContent();
        getOkButton().setEnabled(panel.isOpenEnabled());
    }

    @Override
    public void submit() {
        doOk();
    }

}
