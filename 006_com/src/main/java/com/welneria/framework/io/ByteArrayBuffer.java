package com.welneria.framework.io;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * lastIndex is the write position minus one, and count is the highest extent ever reached. The two
 * differ after setLength, and only count bounds what writeTo, toByteArray and toString return.
 */
public class ByteArrayBuffer extends OutputStream {
	
	/** index of the last character in the buffer */
	private int lastIndex = -1;
	
	/**
	 * The buffer where data is stored.
	 */
	private byte buf[];

	/**
	 * The number of valid bytes in the buffer.
	 */
	private int count = 0;
	
	/**
	 * Creates a new byte array output stream. The buffer capacity is
	 * initially 32 bytes, though its size increases if necessary.
	 */
	public ByteArrayBuffer() {
		this(32);
	}

	/**
	 * Creates a new byte array output stream, with a buffer capacity of
	 * the specified size, in bytes.
	 *
	 * @param   size   the initial size.
	 * @exception  IllegalArgumentException if size is negative.
	 */
	public ByteArrayBuffer(int size) {
		super();
		if (size < 0) {
			throw new IllegalArgumentException("Negative initial size: "
					+ size);
		}
		buf = new byte[size];
	}
	
	/**
	 * This moves the append position, so the next write starts at index length. It also grows
	 * capacity and count to at least length.
	 */
	public synchronized void setLength(int length) {
		ensureCapacity(length);
		lastIndex = length - 1;
	}
	
	public synchronized void write(int byt) {
		int l = lastIndex + 1;
		ensureCapacity(l + 1);
		buf[l] = (byte)byt;
		lastIndex = l;
	}
	
	public synchronized void write(byte b[], int off, int len) {
		// The check (off + len) < 0 catches int overflow when off and len are both large.
		if ((off < 0) || (off > b.length) || (len < 0) ||
		    ((off + len) > b.length) || ((off + len) < 0)) {
		    throw new IndexOutOfBoundsException();
			} else if (len == 0) {
			    return;
			}
			// For example, with lastIndex 9 and len 5, bytes land at indices 10 to 14 and at least
			// 15 bytes of capacity are needed.
			int newlastIndex = lastIndex + len;
			ensureCapacity(newlastIndex + 1);
			System.arraycopy(b, off, buf, lastIndex + 1, len);
			lastIndex = newlastIndex;
	}
	
	public synchronized void writeTo(OutputStream out) throws IOException {
		out.write(buf, 0, count);
	}
	
	public synchronized void writeTo(DataOutput out) throws IOException {
		out.write(buf, 0, count);
	}

	/**
	 * The array is kept at its current capacity, and only the indices are rewound.
	 */
	public synchronized void reset() {
		count = 0;
		lastIndex = -1;
  }
	
	public synchronized byte toByteArray()[]	{
		byte newbuf[] = new byte[count];
		System.arraycopy(buf, 0, newbuf, 0, count);
		return newbuf;
	}
	
  /**
   * Returns the current size of the buffer.
   *
   * @return  the value of the <code>count</code> field, which is the number
   *          of valid bytes in this output stream.
   */
	public int size() {
		return count;
	}

  /**
   * Converts the buffer's contents into a string decoding bytes using the
   * platform's default character set. The length of the new <tt>String</tt>
   * is a function of the character set, and hence may not be equal to the
   * size of the buffer.
   *
   * <p> This method always replaces malformed-input and unmappable-character
   * sequences with the default replacement string for the platform's
   * default character set. The {@linkplain java.nio.charset.CharsetDecoder}
   * class should be used when more control over the decoding process is
   * required.
   *
   * @return String decoded from the buffer's contents.
   */
	public String toString() {
		return new String(buf, 0, count);
	}

  /**
   * Converts the buffer's contents into a string by decoding the bytes using
   * the named {@link java.nio.charset.Charset charset}.
   *
   * @param  charsetName  the name of a supported
   *              {@linkplain java.nio.charset.Charset charset}
   *
   * @return String decoded from the buffer's contents.
   *
   * @throws  UnsupportedEncodingException
   *          If the named charset is not supported
   *
   */
	public String toStringWithEncoding(String charsetName)
			throws UnsupportedEncodingException {
		return new String(buf, 0, count, charsetName);
	}
	
	/**
	 * Increases the capacity if necessary to ensure that it can hold
	 * at least the number of elements specified by the minimum
	 * capacity argument.
	 *
	 * @param minCapacity the desired minimum capacity
	 */
	private void ensureCapacity(int minCapacity) {
		if (minCapacity > buf.length) {
			byte b[] = new byte[Math.max(buf.length << 1,
					minCapacity)];
			System.arraycopy(buf, 0, b, 0, count);
			buf = b;
		}
		count = Math.max(count, minCapacity);
	}


}
