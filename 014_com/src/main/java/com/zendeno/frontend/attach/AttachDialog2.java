/*
 * Dialog that lets the user pick a running JVM from a SwitchUserAttachPanel and open a session on
 * it. The panel is the dialog's content and also puts its heap-dump controls into the button row.
 * It reports back through the AttachHost callbacks setBusy and onSettingsChanged and through an
 * "openEnabled" property change. Double clicks and the heap-dump button reach initialize, which
 * validates the selection before the base dialog goes on. Callers then read getSelectedJvm,
 * getLayoutConstraints and getSessionConf.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.gui.AbstractDialog;
import com.zendeno.attach.JvmDescriptor;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.remote2.RemoteAgentInstaller;
import com.zendeno.frontend.session.SourceType;
import com.zendeno.settings.SessionConfig;
import com.zendeno.settings.SessionConfigHolder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class AttachDialog2 extends AbstractDialog
        implements AttachHost, ActionListener
{
    /**
     * Created in createButtons; the other overrides dereference it, so they depend on
     * createButtons having run first.
     */
    private SwitchUserAttachPanel attachPanel;
    private SessionFrame owner;
    private RemoteAgentInstaller sshConnection;
    private List<JvmDescriptor> preselectedJvms;

    public AttachDialog2(SessionFrame owner, RemoteAgentInstaller sshConnection, List<JvmDescriptor> preselectedJvms)
    {
        super(owner.getOwnerWindow());
        this.owner = owner;
        this.sshConnection = sshConnection;
        this.preselectedJvms = preselectedJvms;
        initialize2();
    }

    /**
     * Returns the panel's source type, which consumes a pending heap-dump request: a second call
     * after the heap-dump button returns the plain attach type.
     */
    public SourceType getLayoutConstraints()
    {
        return attachPanel.getSourceType();
    }

    public SessionConfig getSessionConf()
    {
        return attachPanel.createSettings();
    }

    @Override
    protected String getDialogTitle()
    {
        return "Attach To Running JVM";
    }

    @Override
    protected void createButtons()
    {
        super.createButtons();
        attachPanel = new SwitchUserAttachPanel(this, sshConnection, preselectedJvms);
        getOkButton().setText("Open");
    }

    @Override
    protected void buildLayout()
    {
        super.buildLayout();
        // Open starts disabled; setBusy or the panel's openEnabled event enables it once a row is
        // selected.
        getOkButton().setEnabled(false);
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();
        attachPanel.addPropertyChangeListener(this);
    }

    @Override
    protected void addExtraButtons(JPanel buttonPanel)
    {
        super.addExtraButtons(buttonPanel);
        attachPanel.setContainer(buttonPanel);
    }

    @Override
    protected JComponent computeSize()
    {
        return attachPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == attachPanel) {
            initialize();
        } else super.actionPerformed(e);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        if (evt.getSource() == attachPanel && evt.getPropertyName().equals("openEnabled")) {
            // The new value is unboxed, so the panel must send a non-null Boolean.
            getOkButton().setEnabled((Boolean) evt.getNewValue());
        } else super.propertyChange(evt);
    }

    @Override
    public void setVisible(boolean vis)
    {
        // Showing the panel starts its reload timer and list refresh, and hiding stops the timer;
        // setBusy then syncs the Open button with the cleared selection.
        attachPanel.setShowing(vis);
        setBusy(false);
        super.setVisible(vis);
    }

    @Override
    protected int getBaseWidth()
    {
        return 600;
    }

    @Override
    protected int getBaseHeight()
    {
        return 500;
    }

    public JvmDescriptor getSelectedJvm()
    {
        // Null when the dialog was cancelled, otherwise the selected row's descriptor, which is
        // itself null with no selection.
        return isCancelled() ? null : attachPanel.getAttachTarget();
    }

    @Override
    protected void initialize()
    {
        // A rejected selection keeps the dialog open, and prepare drops any pending heap-dump
        // request, so the next attempt defaults to a normal attach.
        if (attachPanel.isSelectionValid()) {
            super.initialize();
        } else attachPanel.prepare();
    }

    @Override
    public SessionConfigHolder getSettings()
    {
        // The owner frame also serves as the settings holder from which the panel reads its filter
        // flags.
        return owner;
    }

    @Override
    public void setBusy(boolean busy)
    {
        // The busy flag is not used; the Open button follows only whether a table row is selected.
        attachPanel.refresh();
        getOkButton().setEnabled(attachPanel.isAvailable());
    }

    @Override
    public void onSettingsChanged() {
        // Double clicks and the heap-dump button arrive here and go through the same validation as
        // Open.
        initialize();
    }
}
