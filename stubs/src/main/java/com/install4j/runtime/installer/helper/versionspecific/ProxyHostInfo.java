// Stand-in for the installer runtime's com.install4j.runtime.installer.helper.versionspecific.ProxyHostInfo (not the real product): only the members this project calls.
package com.install4j.runtime.installer.helper.versionspecific;

public class ProxyHostInfo {
    private final String host;
    private final int port;

    ProxyHostInfo(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
