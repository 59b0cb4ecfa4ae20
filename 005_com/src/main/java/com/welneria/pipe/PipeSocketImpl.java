/*
 * Backs PipeSocket for both ends of an in-process connection. A server-side impl receives its
 * PipePair at construction; a client-side impl starts empty and gets the pair when connect finds
 * the PipeServerSocket registered under the port and waits in its acceptPipe. The serverSide flag
 * then picks which half of the pair each stream getter returns.
 */
package com.welneria.pipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;

/**
 * A single SocketImpl for both a client or a server.
 */
public class PipeSocketImpl extends SocketImpl {
	/** The pipe, if known. */
	private PipePair pipe;

	/** Whether this impl is on the server or client side. */
	private boolean serverSide;

	/** Creates a new instance of PipeSocketImpl */
	public PipeSocketImpl() {
	}

	/**
	 * Create a pre-connected PipeSocketImpl instance.
	 * 
	 * @param pipe
	 *            the pipe.
	 */
	public PipeSocketImpl(PipePair pipe) {
		this.pipe = pipe;
		// Only this constructor sets serverSide, so an impl made with the no-argument constructor
		// is always the client end.
		this.serverSide = true;
	}

	@Override
	protected void create(boolean stream) throws IOException {
		// nothing to do at this time
	}

	/**
	 * Does nothing when a pipe is already attached, as on the server side. Otherwise it blocks
	 * until the server accepts, or fails when no server is registered for the port or the server
	 * closes while waiting.
	 */
	private synchronized void attachPipe(int port) throws IOException {
		if (pipe == null) {
			PipeServerSocket s = PipeServerSocketFactory.lookup(port);
			if (s == null) {
				throw new IOException("pipe " + port + " not bound");
			}

			pipe = s.acceptPipe();
		}
	}

	@Override
	protected void connect(String host, int port) throws IOException {
		attachPipe(port);
	}

	@Override
	protected void connect(InetAddress address, int port) throws IOException {
		attachPipe(port);
	}

	@Override
	protected void connect(SocketAddress address, int timeout) throws IOException {
		if (address instanceof InetSocketAddress) {
			attachPipe(((InetSocketAddress) address).getPort());
		} else {
			throw new IOException("unknown address " + address);
		}
	}

	@Override
	protected void bind(InetAddress host, int port) throws IOException {

	}

	@Override
	protected void listen(int backlog) throws IOException {

	}

	@Override
	protected void accept(SocketImpl s) throws IOException {

	}

	@Override
	protected synchronized InputStream getInputStream() throws IOException {
		// Null until a pipe is attached; available treats that case as zero bytes.
		return pipe != null ? pipe.getInputStream(serverSide) : null;
	}

	@Override
	protected synchronized OutputStream getOutputStream() throws IOException {
		return pipe != null ? pipe.getOutputStream(serverSide) : null;
	}

	@Override
	protected int available() throws IOException {
		InputStream in = getInputStream();
		return in == null ? 0 : in.available();
	}

	@Override
	protected void close() throws IOException {
		// Closing the pair closes all four streams, so the other end is cut off as well.
		pipe.close();
	}

	@Override
	protected void sendUrgentData(int data) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setOption(int optID, Object value) throws SocketException {
	}

	@Override
	public Object getOption(int optID) throws SocketException {
		return null;
	}
}
