package com.zendeno.core.base.client;

import com.zendeno.core.client.SocketClient;
import com.zendeno.core.events.AgentConfig;
import com.zendeno.core.model.events.LoadInfoHandler;

import javax.net.SocketFactory;

/**
 * A connection to a profiling agent that listens on a host and port: the socket client connects
 * with the given number of retries and reports what it receives to the listener.
 */
public class RemoteConnection extends SocketClient {

    /**
     * Where the agent listens and how to reach it.
     */
    public static class ConnectionSettings {
        private final String host;
        private final SocketFactory socketFactory;
        private final int port;

        public ConnectionSettings(String host, SocketFactory socketFactory, int port, Object sshTunnel) {
            this.host = host;
            this.socketFactory = socketFactory;
            this.port = port;
        }
    }

    public RemoteConnection(ConnectionSettings settings, int timeout, LoadInfoHandler loadInfoHandler, AgentConfig config,
                            boolean trace, ConnectionHook connectionHook) {
        super(config, settings.host, settings.port, timeout, false, settings.socketFactory);
    }
}
