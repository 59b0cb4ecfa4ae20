package com.welneria.pipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Creates a pair of connected piped streams, one end for the server and one
 * for the client. The client reads through a 128K buffer, the server through
 * the default buffer.
 */
public class PipePair {
	/**
	 * serverInput is connected in the constructor because connecting a PipedInputStream can throw
	 * IOException.
	 */
	private final PipedInputStream serverInput;
	private final PipedOutputStream clientOutput = new PipedOutputStream();
	/**
	 * Bytes written to clientOutput arrive here, through a buffer of 128 * 1024 = 131072 bytes.
	 */
	private final PipedInputStream clientInput = new PipedInputStream(
			clientOutput, 128 * 1024);
	private final PipedOutputStream serverOutput = new PipedOutputStream();

	/**
	 * Creates a new pipe pair.
	 * 
	 * @throws IOException
	 *             When the pipe cannot be created.
	 */
	public PipePair() throws IOException {
		serverInput = new PipedInputStream(serverOutput);
	}

	/**
	 * Returns the input stream of one end of the pipe pair.
	 * 
	 * @param server
	 *            true for the server end of the pipe pair.
	 * @return input stream
	 */
	public InputStream getInputStream(boolean server) {
		return server ? serverInput : clientInput;
	}

	/**
	 * Returns the output stream of one end of the pipe pair.
	 * 
	 * @param server
	 *            true for the server end of the pipe pair.
	 * @return output stream
	 */
	public OutputStream getOutputStream(boolean server) {
		// The streams cross over: the server writes into clientOutput, which feeds clientInput,
		// and the client writes into serverOutput, which feeds serverInput.
		return server ? clientOutput : serverOutput;
	}

	/**
	 * Closes all streams.
	 * 
	 * @throws IOException
	 *             on error.
	 */
	public void close() throws IOException {
		// Closes both directions, so closing either end closes the whole pair.
		serverInput.close();
		clientOutput.close();
		clientInput.close();
		serverOutput.close();
	}
}
