package com.welneria.pipe;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import javax.net.ServerSocketFactory;

/**
 * A ServerSocketFactory that does not accept socket connections from an
 * external server, but instead uses instances of PipePair.
 */
public class PipeServerSocketFactory extends ServerSocketFactory {
	/** The next port to assign. */
	private static int nextPort = 1000;

	/** The mapping of ports to ServerSocket objects. */
	private static Map<Integer, PipeServerSocket> servers = new HashMap<>();

	/**
	 * Removes the given server so that it can no longer be used.
	 * 
	 * @param port
	 *            the port to unbind.
	 */
	public static synchronized void unbind(int port) {
		// Called from PipeServerSocket.close(); afterwards lookup() returns null for this port.
		servers.remove(port);
	}

	/**
	 * Returns the server socket for the given port, or null if none.
	 * 
	 * @param port
	 *            number.
	 * @return socket.
	 */
	public static synchronized PipeServerSocket lookup(int port) {
		return servers.get(port);
	}

	/**
	 * Creates and registers a server socket under the next free port.
	 * 
	 * @return server socket.
	 * @throws java.io.IOException
	 *             on error.
	 */
	private static synchronized ServerSocket newSocket() throws IOException {
		// Ports are handed out from 1000 upward and never reused, even after unbind.
		int port = nextPort++;
		PipeServerSocket server = new PipeServerSocket(port);
		// The map and the counter are changed only under the class lock, like every other method
		// that touches them.
		servers.put(port, server);
		return server;
	}

	@Override
	public ServerSocket createServerSocket() throws IOException {
		return newSocket();
	}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		// The requested port, backlog and address are ignored; callers must read getLocalPort() to
		// learn the assigned port.
		return createServerSocket();
	}

	@Override
	public ServerSocket createServerSocket(int port, int backlog) throws IOException {
		return createServerSocket();
	}

	@Override
	public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException {
		return createServerSocket();
	}
}
