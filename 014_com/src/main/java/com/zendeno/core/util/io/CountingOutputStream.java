/*
 * Passes every write on to the wrapped stream and keeps a running byte total, which callers read
 * with getCount and set back to zero with resetCount.
 */
package com.zendeno.core.util.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends FilterOutputStream {
	private long count = 0;

	public CountingOutputStream(final OutputStream out) {
		super(out);
	}

	@Override
	public void write(final byte[] buf, final int off, final int len) throws IOException {
		// Writes the whole range in one call instead of FilterOutputStream's byte-at-a-time
		// default; count grows by len only if the write returns without an exception.
		out.write(buf, off, len);
		count += len;
	}

	@Override
	public void write(final int b) throws IOException {
		out.write(b);
		count++;
	}

	public long getCount() {
		return count;
	}

	public void resetCount() {
		count = 0;
	}
}
