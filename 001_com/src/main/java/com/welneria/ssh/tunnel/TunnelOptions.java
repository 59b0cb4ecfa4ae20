package com.welneria.ssh.tunnel;

/**
 * How a tunnel behaves beyond its stored configuration: who is asked for passwords, and whether
 * the tunnel stays open for further connections once the first one has ended.
 */
public class TunnelOptions {
    private final RemoteTransport.PasswordPrompt passwordPrompt;
    private final boolean keepOpen;

    public TunnelOptions(RemoteTransport.PasswordPrompt passwordPrompt, boolean keepOpen) {
        this.passwordPrompt = passwordPrompt;
        this.keepOpen = keepOpen;
    }

    public RemoteTransport.PasswordPrompt getPasswordPrompt() {
        return passwordPrompt;
    }

    public boolean isKeepOpen() {
        return keepOpen;
    }
}
