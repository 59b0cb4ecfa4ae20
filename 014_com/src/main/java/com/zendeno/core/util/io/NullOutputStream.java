/*
 * Throws away every byte written to it; FileChecksums uses it as the sink behind a
 * CheckedOutputStream, so the data is only checksummed and never stored.
 */
package com.zendeno.core.util.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A null {@link java.io.OutputStream}.
 */
public class NullOutputStream extends OutputStream {

	@Override
	public void write(final int b) throws IOException {
	}

	@Override
	public void write(final byte[] b) throws IOException {
	}

	@Override
	public void write(final byte[] b, final int off, final int len) throws IOException {
	}
}
