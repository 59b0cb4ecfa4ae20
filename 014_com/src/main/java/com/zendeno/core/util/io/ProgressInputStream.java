/*
 * Wraps an input stream and reports the running total of bytes consumed to a listener, after each
 * read that returns data and after every skip.
 */
package com.zendeno.core.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends FilterInputStream {
	private long bytesRead = 0;
	private ProgressListener listener;

	public ProgressInputStream(final InputStream in, final ProgressListener listener) {
		super(in);
		this.listener = listener;
	}

	@Override
	public int read() throws IOException {
		final int read = in.read();
		// A value of -1 means end of stream, so only an actual byte is counted and reported.
		if (read > -1) {
			bytesRead++;
			listener.progressPerformed(bytesRead);
		}
		return read;
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		final int read = in.read(b, off, len);
		// A read that returns 0 or -1 leaves the total unchanged and sends no notification.
		if (read > 0) {
			bytesRead += read;
			listener.progressPerformed(bytesRead);
		}
		return read;
	}

	@Override
	public long skip(final long n) throws IOException {
		// The listener is called even when nothing was skipped.
		final long skipped = super.skip(n);
		bytesRead += skipped;
		listener.progressPerformed(bytesRead);
		return skipped;
	}

	public interface ProgressListener {
		void progressPerformed(long bytesRead);
	}
}
