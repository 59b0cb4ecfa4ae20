/*
 * Supplies a TunnelSettings object that holds a connection's tunnel configuration.
 */
package com.zendeno.frontend.remote;

import com.zendeno.ssh.TunnelSettings;

public interface ConfigSource {
    TunnelSettings getConnectionConfig();
}
