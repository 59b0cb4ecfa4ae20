/*
 * Declares resolvePort, which yields a port number and can fail with IOException or the nested
 * PortResolveException.
 */
package com.zendeno.core.base;

import java.io.IOException;

public interface SshTunnel {
    int resolvePort() throws IOException, PortResolveException;

    class PortResolveException extends Exception {
    }
}
