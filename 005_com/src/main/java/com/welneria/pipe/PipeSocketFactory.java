/*
 * Builds client-side PipeSockets that connect through the in-process pipe registry instead of the
 * network. Only the port picks the server; host, address and local binding arguments are ignored,
 * and connect blocks until a PipeServerSocket on that port accepts.
 */
package com.welneria.pipe;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * A SocketFactory that does not create socket connections directly, but
 * instead uses instances of PipePair.
 */
public class PipeSocketFactory extends SocketFactory {
	/** Creates a new instance of PipeSocketFactory */
	public PipeSocketFactory() {
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		// The new socket has no pipe yet; connect looks the port up in PipeServerSocketFactory and
		// throws if nothing is registered there.
		PipeSocket socket = new PipeSocket();
		socket.connect(new InetSocketAddress(host, port));
		return socket;
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddr, int localPort) throws IOException {
		return createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException {
		PipeSocket socket = new PipeSocket();
		socket.connect(new InetSocketAddress(address, port));
		return socket;
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddr, int localPort) throws IOException {
		return createSocket(address, port);
	}

	@Override
	public Socket createSocket() throws IOException {
		return new PipeSocket();
	}
}
