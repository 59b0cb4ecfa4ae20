/*
 * Base page for SshTunnelDialog. Subclasses load and store their fields through applyConfig and
 * saveConfig. Leaving a page saves into the dialog's current tunnel settings whenever those are
 * present. Errors appear as a modal dialog, and focus then returns to the offending component.
 */
package com.zendeno.frontend.remote;

import com.welneria.framework.wizard.WizardPage;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.session2.ErrorReporter;
import com.zendeno.ssh.TunnelSettings;

import javax.swing.JComponent;

public abstract class ConnectionPage extends WizardPage implements ErrorReporter {
    public ConnectionPage(SshTunnelDialog parent, String title) {
        super(parent, title);
    }

    protected SshTunnelDialog getConnectionPanel() {
        return (SshTunnelDialog)this.getWizard();
    }

    @Override
    public String getHelpTopic() {
        return null;
    }

    protected abstract void applyConfig(TunnelSettings settings);

    protected abstract void saveConfig(TunnelSettings settings);

    @Override
    public boolean leavePage() {
        TunnelSettings sshConfig = this.getConnectionPanel().getTunnelSettings();
        // When the dialog holds no settings, nothing is saved and leaving still succeeds.
        if(sshConfig != null) {
            this.saveConfig(sshConfig);
        }

        return true;
    }

    @Override
    public void showError(String message, JComponent ref) {
        // The last argument is passed on unchanged to IconLoader.showErrorDialog.
        IconLoader.showErrorDialog(this, message, null, 2);
        ref.requestFocus();
    }

    protected boolean isPortEnabled() {
        return this.getConnectionPanel().hasPortField();
    }
}
