package com.welneria.framework.classfile;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

public class PortFinder {

	/**
	 * Finds a free port
	 * @return The port found, or -1 if none found.
	 */
	public static synchronized int findFreePort() {
		// Port 0 lets the system pick a free ephemeral port. The port is released before
		// returning, so another process may take it before the caller binds.
		return probePort(0);
	}

	/** Returns whether the given port is free to bind. */
	public static boolean isPortFree(int port) {
		return probePort(port) != -1;
	}

	/**
	 * Attempts to bind {@code port} and returns the concrete port number that was
	 * bound. {@code port} may be 0 to let the JVM pick an ephemeral port. Returns
	 * -1 if the port could not be bound (e.g. already in use).
	 */
	private static int probePort(int port) {
		ServerSocket sock = null;
		try {
			// In restricted or sandboxed mode, the bind is only to loopback.
			if (SecurityPolicy.isRestricted() || SecurityPolicy.isSandboxed()) {
				sock = new ServerSocket();
				sock.bind(new InetSocketAddress("127.0.0.1", port));
				// Set after bind, so it has no effect on this probe.
				sock.setReuseAddress(true);
			} else {
				sock = new ServerSocket(port);
				sock.setReuseAddress(true);
			}
			return sock.getLocalPort();
		} catch (IOException e) {
			return -1;
		} finally {
			if (sock != null) {
				try {
					sock.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
