package com.zendeno.frontend.session.tunnel;

import com.welneria.ssh.config2.SshTunnelWizard;
import com.zendeno.frontend.FrontendMessages;

/**
 * The wizard that edits the SSH route to a profiled JVM. The first page offers the direct mode
 * under {@link #getInfoText()}, and the page of the direct mode starts with
 * {@link #getDescription()}; subclasses replace these texts for other targets.
 */
public class TunnelMode extends SshTunnelWizard {

    private final boolean openSshAllowed;

    /**
     * @param openSshAllowed whether a tunnel through the locally installed OpenSSH client may be
     * chosen
     */
    public TunnelMode(boolean openSshAllowed) {
        this.openSshAllowed = openSshAllowed;
        initWizard();
    }

    /**
     * @return the label of the direct mode
     */
    public String getInfoText() {
        return FrontendMessages.getText("tunnel.mode.direct.info.label", "Direct SSH connection to the host of the profiled JVM");
    }

    /**
     * @return the explanation at the top of the direct mode page
     */
    public String getDescription() {
        return FrontendMessages.getText("tunnel.mode.direct.description.label",
                "Enter the SSH host on which the profiled JVM is running. The profiling agent is reached through a tunnel to that host.");
    }

    @Override
    public String getWizardTitle() {
        return getDescription();
    }

    @Override
    public String getSubtitle() {
        return getInfoText();
    }

    @Override
    protected boolean isOpenSshAllowed() {
        return openSshAllowed;
    }
}
