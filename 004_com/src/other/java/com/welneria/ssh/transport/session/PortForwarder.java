/*
 * Accepts one local connection on the given server socket and forwards it over an SSH channel from
 * the given connection to the host and port in the parameters. If opening the channel fails, the
 * channel and socket are closed quietly and the error is rethrown; a refusal marked
 * administratively prohibited also sets the owning session's interrupted flag. ForwardedConnection
 * wraps sshj's forwarded channel so this class can open and start it.
 */
package com.welneria.ssh.transport.session;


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

public class PortForwarder {
    /**
     * Logs under LocalPortForwarder's category, so these messages follow sshj's forwarding log
     * settings.
     */
    private final Logger log = LoggerFactory.getLogger(LocalPortForwarder.class);

    private final Connection connection;
    private final Parameters parameters;
    private final ServerSocket serverSocket;
    /**
     * Session whose interrupted flag records prohibited forwards.
     */
    private final SshSession session;

    public PortForwarder(Connection connection, Parameters parameters, ServerSocket serverSocket, SshSession session) {
        this.connection = connection;
        this.parameters = parameters;
        this.serverSocket = serverSocket;
        this.session = session;
    }

    private void forwardSocket(Socket socket) throws IOException {
        // One channel per accepted socket.
        final ForwardedConnection forwardedConnection = new ForwardedConnection(connection, socket, parameters);

        try {
            // The channel is opened first and copying begins only after the server has accepted
            // it.
            forwardedConnection.open();
            forwardedConnection.start();

        } catch (final OpenFailException openFailException) {

	        // Closed quietly so close errors cannot replace the open failure being rethrown.
	        IOUtils.closeQuietly(forwardedConnection, socket);

            // Recorded on the session so callers can tell a server policy refusal apart from other
            // forwarding errors.
            if ( openFailException.getReason() == OpenFailException.Reason.ADMINISTRATIVELY_PROHIBITED )
            {
                session.setInterrupted(true);
            }

            throw openFailException;
        } catch (final IOException ioException) {

	        IOUtils.closeQuietly(forwardedConnection, socket);

            throw ioException;
        }
    }

    /**
     * Serves exactly one connection: accept blocks until a client connects, forwarding starts, and
     * the method returns without closing the server socket.
     */
    public void acceptAndForward() throws IOException {
        log.info("Listening on {}", serverSocket.getLocalSocketAddress());
        final Socket socket = serverSocket.accept();
        log.debug("Got connection from {}", socket.getRemoteSocketAddress());
        forwardSocket(socket);
        log.debug("Interrupted!");
    }

    public static class ForwardedConnection extends LocalPortForwarder.ForwardedChannel {

        public ForwardedConnection(Connection conn, Socket socket, Parameters params) {
            super(conn, socket, params);
        }

        /**
         * Only delegates to the superclass; declared public for forwardSocket.
         */
        @Override
        public void start() throws IOException {
            super.start();
        }
    }
}
