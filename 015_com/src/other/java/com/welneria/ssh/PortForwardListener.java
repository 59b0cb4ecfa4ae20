/*
 * Serves one local port forward. acceptAndForward blocks until a single client connects to the
 * server socket. forwardConnection then opens a direct-tcpip channel over the SSH connection to
 * the host and port in parameters and starts it. A failed open closes both channel and socket and
 * rethrows. When the server refuses the open as administratively prohibited, the owning SshSession
 * is also marked closed.
 */
package com.welneria.ssh;

import com.hierynomus.sshj.backport.Sockets;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import net.schmizz.sshj.common.IOUtils;
import net.schmizz.sshj.connection.Connection;
import net.schmizz.sshj.connection.channel.OpenFailException;
import net.schmizz.sshj.connection.channel.direct.LocalPortForwarder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortForwardListener{
	/**
	 * Logs under LocalPortForwarder's logger name.
	 */
	private final Logger log = LoggerFactory.getLogger(LocalPortForwarder.class);

	private final Connection connection;
	private final LocalPortForwarder.Parameters parameters;
	private final ServerSocket serverSocket;
	private final SshSession owner;

	public PortForwardListener(Connection connection, LocalPortForwarder.Parameters parameters, ServerSocket serverSocket, SshSession owner){
		this.connection = connection;
		this.parameters = parameters;
		this.serverSocket = serverSocket;
		this.owner = owner;
	}

	private void forwardConnection(Socket socket) throws IOException{
		final PortForwardChannel channel = new PortForwardChannel(connection, socket, parameters);
		try{
			channel.open();
			channel.start();
		}catch(OpenFailException ex){
			IOUtils.closeQuietly(new Closeable[]{channel, Sockets.asCloseable(socket)});
			// An administratively prohibited open means the server does not allow this forward, so
			// the session is flagged for callers checking isClosed.
			if(ex.getReason() == OpenFailException.Reason.ADMINISTRATIVELY_PROHIBITED){
				owner.setClosed(true);
			}
			throw ex;
		}catch(IOException e){
			IOUtils.closeQuietly(new Closeable[]{channel, Sockets.asCloseable(socket)});
			throw e;
		}
	}

	public static class PortForwardChannel extends LocalPortForwarder.DirectTCPIPChannel{
		public PortForwardChannel(Connection connection, Socket socket, LocalPortForwarder.Parameters parameters){
			super(connection, socket, parameters);
		}
		@Override
		public void start() throws IOException{
			super.start();
		}
	}

	public void acceptAndForward() throws IOException{
		log.info("Listening on {}", serverSocket.getLocalSocketAddress());

		// only a single connection is accepted
		Socket socket = serverSocket.accept();
		log.debug("Got connection from {}", socket.getRemoteSocketAddress());

		forwardConnection(socket);
		log.debug("Interrupted!");
	}
}
