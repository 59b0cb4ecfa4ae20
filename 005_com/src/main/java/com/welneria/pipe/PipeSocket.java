package com.welneria.pipe;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A Socket that simulates a real socket over in-process streams. To make this
 * work there must be a server also using these sockets. {@link PipeSocketImpl}
 * will make sure that a socket is connected to a server with that same id.
 */
public class PipeSocket extends Socket {
	/**
	 * Holds at most one wrapper, so every caller of getOutputStream gets the same stream.
	 */
	private final AtomicReference<OutputStream> cachedOutput = new AtomicReference<>();
	private final PipeSocketImpl impl;

	/**
	 * Creates a new Socket but does not connect it.
	 * 
	 * @throws java.net.SocketException
	 *             on error.
	 */
	public PipeSocket() throws SocketException {
		this(new PipeSocketImpl());
	}

	/**
	 * Creates a new Socket but does not connect it.
	 * 
	 * @param pipe
	 *            the pipe that will implement the stream for this socket.
	 * @throws java.net.SocketException
	 *             on error.
	 */
	public PipeSocket(PipePair pipe) throws SocketException {
		this(new PipeSocketImpl(pipe));
	}

	/**
	 * The impl is kept here because the socket's own impl is not reachable from this class.
	 */
	public PipeSocket(PipeSocketImpl impl) throws SocketException {
		super(impl);
		this.impl = impl;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// These checks come first because the impl returns a null stream until a pipe is attached.
		if (isClosed()) {
			throw new SocketException("Socket is closed");
		}
		if (!isConnected()) {
			throw new SocketException("Socket is not connected");
		}
		if (isOutputShutdown()) {
			throw new SocketException("Socket output is shutdown");
		}

		OutputStream out = cachedOutput.get();
		if (out == null) {
			out = new SocketOutputStream(this, impl.getOutputStream());
			// If another thread stored a wrapper first, this one is dropped and the stored one is
			// returned.
			if (!cachedOutput.compareAndSet(null, out)) {
				out = cachedOutput.get();
			}
		}
		return out;
	}

	/**
	 * Wraps the pipe stream so that closing it closes the socket, not just one stream.
	 */
	private static class SocketOutputStream extends OutputStream {
		private final Socket socket;
		private final OutputStream delegate;

		SocketOutputStream(Socket socket, OutputStream delegate) {
			this.socket = socket;
			this.delegate = delegate;
		}

		@Override
		public void write(int b) throws IOException {
			delegate.write(b);
		}

		@Override
		public void write(byte b[], int off, int len) throws IOException {
			delegate.write(b, off, len);
		}

		@Override
		public void flush() throws IOException {
			delegate.flush();
		}

		@Override
		public void close() throws IOException {
			// Closing the socket closes the impl, which closes all four pipe streams.
			socket.close();
		}
	}
}
