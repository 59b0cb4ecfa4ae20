package com.welneria.ssh.config2;

/**
 * Proxy kinds; each int is the choice index used by SshFieldUtil's port messages.
 */
public enum ProxyType {
    
    GENERIC(0), SOCKS(1);
    
    private final int port;

    ProxyType(int defaultPort) {
        port = defaultPort;
    }

    public int getPort() {
        return port;
    }
}
