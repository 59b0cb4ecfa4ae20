/*
 * Stands in for a listening socket inside one process: a server thread blocks in accept, a client
 * thread blocks in acceptPipe, and the SynchronousQueue hands one fresh PipePair from the first to
 * the second. The server keeps the pair wrapped in a server-side PipeSocket and the client
 * attaches to the same pair, so bytes written by either end are read by the other. close removes
 * the port from PipeServerSocketFactory's registry, and both waiting loops give up within about a
 * second afterwards.
 */
package com.welneria.pipe;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.ServerSocketChannel;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * A {@link ServerSocket} that does not accept network connections, but instead
 * hands in-process {@link PipePair}s to connecting clients.
 */
class PipeServerSocket extends ServerSocket {
	private final int port;
	private final Object closeLock = new Object();
	private boolean closed;
	/**
	 * acceptLock lets only one thread at a time run accept, and pollLock does the same for
	 * acceptPipe; closeLock guards only the closed flag.
	 */
	private final Object acceptLock = new Object();
	private final Object pollLock = new Object();
	private final SynchronousQueue<PipePair> pending = new SynchronousQueue<>();

	/**
	 * Creates a new instance of PipeServerSocket.
	 * 
	 * @param port
	 *            the id.
	 * @throws IOException
	 *             on error.
	 */
	PipeServerSocket(int port) throws IOException {
		this.port = port;
	}

	@Override
	public int getLocalPort() {
		return port;
	}

	@Override
	public SocketAddress getLocalSocketAddress() {
		return null;
	}

	@Override
	public boolean isBound() {
		return true;
	}

	@Override
	public boolean isClosed() {
		synchronized (closeLock) {
			return closed;
		}
	}

	@Override
	public void close() throws IOException {
		synchronized (closeLock) {
			if (!closed) {
				closed = true;
				PipeServerSocketFactory.unbind(port);
			}
		}
	}

	@Override
	public Socket accept() throws IOException {
		synchronized (acceptLock) {
			// The socket is built around the pair up front, so its impl is already attached and
			// the connect below only marks the socket connected.
			PipePair pipe = new PipePair();
			PipeSocket socket = new PipeSocket(pipe);
			while (!isClosed()) {
				try {
					// offer succeeds only once a thread is waiting in acceptPipe; the one-second
					// timeout lets the loop recheck isClosed, which is how close ends a blocked
					// accept.
					if (!pending.offer(pipe, 1, TimeUnit.SECONDS)) {
						continue;
					}
					socket.connect(new InetSocketAddress("localhost", getLocalPort()));
					return socket;
				} catch (InterruptedException ex) {
					throw new IOException(ex);
				}
			}
			throw new IOException("closed");
		}
	}

	public PipePair acceptPipe() throws IOException {
		synchronized (pollLock) {
			while (!isClosed()) {
				try {
					// Mirrors accept: a null result means no server offered a pair within the
					// second, so the loop rechecks closed.
					PipePair pipe = pending.poll(1, TimeUnit.SECONDS);
					if (pipe == null) {
						continue;
					}
					return pipe;
				} catch (InterruptedException ex) {
					throw new IOException(ex);
				}
			}
			throw new IOException("closed");
		}
	}

	@Override
	public ServerSocketChannel getChannel() {
		return null;
	}

	@Override
	public InetAddress getInetAddress() {
		return null;
	}

	@Override
	public synchronized void setSoTimeout(int timeout) throws SocketException {
	}

	@Override
	public synchronized int getSoTimeout() throws IOException {
		return 0;
	}

	@Override
	public void bind(SocketAddress sockaddr) throws IOException {
	}

	@Override
	public void bind(SocketAddress sockaddr, int backlog) throws IOException {
	}

	@Override
	public void setReuseAddress(boolean on) throws SocketException {
	}

	@Override
	public boolean getReuseAddress() throws SocketException {
		return true;
	}

	@Override
	public synchronized void setReceiveBufferSize(int size) throws SocketException {
	}

	@Override
	public synchronized int getReceiveBufferSize() throws SocketException {
		return 0;
	}

	@Override
	public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
	}

	@Override
	public String toString() {
		synchronized (closeLock) {
			return "PipeServerSocket{id=" + port + ", closed=" + closed + "}";
		}
	}
}
