/*
 * Extends the SSH configuration with a connection mode and lets that mode steer the default port
 * and the labels the base class builds. The mode is written as an enum child only when it differs
 * from the default, and reading falls back to that default. In attach mode the direct and
 * multi-hop labels come from the message bundle; otherwise the superclass labels apply, and the
 * port is shown only in manual mode.
 */
package com.zendeno.ssh;

import com.welneria.framework.listener.XmlSettings;
import com.welneria.ssh.config.SshConfig;
import com.welneria.ssh.config.SshHostEntry;
import com.zendeno.backend.MessageBundle;

import org.jdom2.Element;

public class SshConnectionSettings extends SshConfig {
    private static final String SSH_MODE_TAG = "sshMode";

    private static final int DEFAULT_PORT = 8849;
    private static final SshMode DEFAULT_MODE = SshMode.ATTACH;

    private SshMode mode;

    public SshConnectionSettings() {
        super();
        mode = DEFAULT_MODE;
    }

    @Override
    protected int getDefaultPort() {
        return DEFAULT_PORT;
    }

    @Override
    public void writeSettings(Element parent) {
        super.writeSettings(parent);
        writeEnumIfChanged(parent, SSH_MODE_TAG, mode, DEFAULT_MODE);
    }

    @Override
    public void readSettings(Element parent) {
        super.readSettings(parent);
        // DEFAULT_MODE is the fallback for readEnum, and the cast turns its result back into an
        // SshMode.
        mode = (SshMode) readEnum(parent, SSH_MODE_TAG, DEFAULT_MODE);
    }

    public SshMode getMode() {
        return mode;
    }

    /**
     * Notifies before assigning, so at notification time the field still holds the old value while
     * both old and new values are passed along.
     */
    public void setMode(SshMode mode) {
        notifyChange(SSH_MODE_TAG, this.mode, mode);
        this.mode = mode;
    }

    @Override
    protected String formatDirectLabel(SshHostEntry entry, String target) {
        if (mode == SshMode.ATTACH) {
            return MessageBundle.getMessage("attach.direct.ssh.to.0.label", new Object[]{target});
        } else {
            return super.formatDirectLabel(entry, target);
        }
    }

    @Override
    protected String getMultiHopLabel() {
        if (mode == SshMode.ATTACH) {
            return MessageBundle.getMessage("attach.multi.hop.label");
        } else {
            return super.getMultiHopLabel();
        }
    }

    @Override
    protected boolean showPort() {
        return mode == SshMode.MANUAL;
    }

    /**
     * Calls super.copy() explicitly, so the overriding copy() below, which routes here, does not
     * recurse. The cast requires the base copy to return an instance of this class.
     */
    public SshConnectionSettings copySettings() {
        return (SshConnectionSettings) super.copy();
    }

    public SshConfig copyConfig() {
        return copySettings();
    }

    @Override
    public SshConfig copy() {
        return copySettings();
    }
}
