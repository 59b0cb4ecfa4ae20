package com.welneria.framework.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Only bytes that pass through the read methods are digested. Bytes skipped with skip() go
 * straight to the wrapped stream and are not part of the digest.
 */
public class Md5InputStream extends FilterInputStream {

	private MessageDigest digest;

	/**
		 * Wraps the given stream and computes an MD5 digest of all bytes
		 * read through it.
		 *
		 * @param in   the underlying input stream
		 */
	public Md5InputStream(InputStream in) {
		super(in);
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			System.out.println(e.getMessage());
		}
	}

	/**
		 * Reads the next byte of data from the underlying stream and adds it
		 * to the digest.
		 *
		 * @return the next byte of data, or <code>-1</code> if the end of the
		 *         stream is reached.
		 * @throws IOException if an I/O error occurs.
		 */
	public int read() throws IOException {
		int read = this.in.read();
		 
		// A value of -1 marks end of stream, not a byte, so it must not be digested.
		if (read > -1)
		    digest.update((byte) read);
		 
		return read;
	}

	/**
		 * Reads up to <code>len</code> bytes of data from the underlying stream
		 * into an array of bytes and adds the bytes read to the digest.
		 *
		 * @param      b     the buffer into which the data is read.
		 * @param      off   the start offset in the destination array
		 * @param      len   the maximum number of bytes read.
		 * @return     the actual number of bytes read, or -1 if the end of the
		 *             stream is reached.
		 * @throws     IOException  if an I/O error occurs.
		 */
	public int read(byte b[], int off, int len) throws IOException {
		int readLen = this.in.read(b, off, len);
		 
		// A return of -1 or 0 carries no data to add.
		if (readLen > 0)
		    digest.update(b, off, readLen);
		 
		return readLen;
	}

	/**
	 * MessageDigest.digest() resets the digest, so a second call only covers bytes read after the
	 * first call.
	 */
	public byte[] getDigest() {
		return digest.digest();
	}

}
