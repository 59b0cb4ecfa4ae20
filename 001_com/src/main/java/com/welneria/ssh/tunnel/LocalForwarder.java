package com.welneria.ssh.tunnel;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import net.schmizz.sshj.common.IOUtils;
import net.schmizz.sshj.connection.Connection;
import net.schmizz.sshj.connection.channel.OpenFailException;
import net.schmizz.sshj.connection.channel.direct.LocalPortForwarder;
import net.schmizz.sshj.connection.channel.direct.Parameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A local port forwarder which routes a connection from a local socket to a {@link Parameters#getRemotePort()
 * remote port} given some {@link Parameters}.
 */
class LocalForwarder {
    /** The logger */
    private final Logger log = LoggerFactory.getLogger(LocalPortForwarder.class);

    private final Connection connection;

    private final Parameters parameters;
    
    private final ServerSocket serverSocket;
    
    private final SshTunnelTransport owner;

    public LocalForwarder(Connection connection, Parameters params, ServerSocket serverSocket, SshTunnelTransport owner) {
        this.connection = connection;
        this.parameters = params;
        this.serverSocket = serverSocket;
        this.owner = owner;
    }

    /**
     * Opens a forwarded channel for the accepted socket and starts copying data between the local and
     * remote ends of the connection.
     */
    private void forwardConnection(Socket socket)
            throws IOException {
        final ForwardedSocket forwarder = new ForwardedSocket(connection, socket, parameters);
        try {
            forwarder.open();
            forwarder.start();
        }
        catch (OpenFailException e) {
            IOUtils.closeQuietly(new Closeable[]{forwarder, socket});
            if (e.getReason() == OpenFailException.Reason.ADMINISTRATIVELY_PROHIBITED) {
                owner.setConfirmed(true);
            }
            throw e;
        }
        catch (IOException e) {
            IOUtils.closeQuietly(new Closeable[]{forwarder, socket});
            throw e;
        }
    }

    public void acceptOne() throws IOException {
        log.info("Listening on {}", serverSocket.getLocalSocketAddress());
        final Socket socket = serverSocket.accept();
        log.debug("Got connection from {}", socket.getRemoteSocketAddress());
        forwardConnection(socket);
        log.debug("Interrupted!");
    }

    public static class ForwardedSocket
    extends LocalPortForwarder.ForwardedChannel {
        public ForwardedSocket(final Connection conn, final Socket socket, final Parameters params) {
            super(conn, socket, params);
        }

        // makes start() callable from the forwarder
        @Override
        public void start()
                throws IOException {
            super.start();
        }
    }
}
