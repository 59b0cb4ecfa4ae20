/*
 * Wraps a SwitchUserAttachPanel in a dialog whose OK button, relabelled Open, attaches to the JVM
 * chosen in the panel. The dialog is the panel's AttachHost. Selection changes come back through
 * setOpenEnabled, and double-clicks and heap dump requests come back through initComponents. These
 * lead to canStart or onOpen, and the dialog only proceeds with super.onOpen when the panel's
 * isReady checks pass. Callers then read getSelectedJvm, getAttachType and getAttachConf.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.gui.DialogBase;
import com.zendeno.attach.JavaProcess;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.SessionConfigProvider;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.remote.RemoteAgentAttacher;
import com.zendeno.frontend.startcenter.StartCenterResult;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class AttachDialog2
extends DialogBase
implements AttachHost,
ActionListener {
    private SwitchUserAttachPanel attachPanel;
    private FrontendContext frontend;
    private RemoteAgentAttacher jvmSource;
    private List<JavaProcess> preloadedJvms;

    /**
     * The fields are assigned before initDialog, because createDialogComponents reads jvmSource
     * and preloadedJvms.
     */
    public AttachDialog2(FrontendContext frontendContext, RemoteAgentAttacher remoteAgentAttacher, List<JavaProcess> list) {
        super(frontendContext.getOwnerWindow());
        this.frontend = frontendContext;
        this.jvmSource = remoteAgentAttacher;
        this.preloadedJvms = list;
        this.initDialog();
    }

    public StartCenterResult getAttachType() {
        return this.attachPanel.getResult();
    }

    public SessionConfig getAttachConf() {
        return this.attachPanel.getSessionConfig();
    }

    @Override
    protected String getDialogTitle() {
        return "Attach To Running JVM";
    }

    @Override
    protected void createDialogComponents() {
        super.createDialogComponents();
        this.attachPanel = new SwitchUserAttachPanel(this, this.jvmSource, this.preloadedJvms);
        this.getOkButton().setText("Open");
    }

    @Override
    protected void initDialogState() {
        super.initDialogState();
        // Open stays disabled until a row is selected.
        this.getOkButton().setEnabled(false);
    }

    @Override
    protected void addDialogListeners() {
        super.addDialogListeners();
        this.attachPanel.addPropertyChangeListener(this);
    }

    @Override
    protected void addDialogButtons(JPanel jPanel) {
        super.addDialogButtons(jPanel);
        this.attachPanel.addButtons(jPanel);
    }

    @Override
    protected JComponent createContent() {
        return this.attachPanel;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        if (actionEvent.getSource() == this.attachPanel) {
            this.onOpen();
        } else {
            super.actionPerformed(actionEvent);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        // Only the panel's openEnabled property drives the OK button; other events go to the base
        // dialog.
        if (propertyChangeEvent.getSource() == this.attachPanel && propertyChangeEvent.getPropertyName().equals("openEnabled")) {
            this.getOkButton().setEnabled((Boolean)propertyChangeEvent.getNewValue());
        } else {
            super.propertyChange(propertyChangeEvent);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // The panel is shown or hidden first, which starts or stops its reloads, and then Open is
        // reset from the now-empty selection.
        this.attachPanel.setShown(visible);
        this.setOpenEnabled(false);
        super.setVisible(visible);
    }

    @Override
    protected int getPreferredDialogWidth() {
        return 600;
    }

    @Override
    protected int getPreferredDialogHeight() {
        return 500;
    }

    public JavaProcess getSelectedJvm() {
        // A canceled dialog yields null, whatever row is selected.
        return this.isCanceled() ? null : this.attachPanel.getAttachTarget();
    }

    @Override
    protected void onOpen() {
        if (this.attachPanel.isReady()) {
            super.onOpen();
        } else {
            // When the checks fail, reset drops any pending heap dump request, so the next Open is
            // a normal attach.
            this.attachPanel.reset();
        }
    }

    @Override
    public SessionConfigProvider getConfigProvider() {
        return this.frontend;
    }

    @Override
    public void setOpenEnabled(boolean enabled) {
        // The argument is not used. The OK button follows canStart, so the panel's
        // setOpenEnabled(false) after a selection change still enables Open while a row is
        // selected.
        this.attachPanel.updateState();
        this.getOkButton().setEnabled(this.attachPanel.canStart());
    }

    @Override
    public void initComponents() {
        this.onOpen();
    }
}
