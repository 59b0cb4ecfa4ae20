/*
 * Writes primitives, length-prefixed strings and byte arrays to a wrapped stream, least
 * significant byte first. Multi-byte values are split by shifts and masks, and each byte goes to
 * the underlying stream. BinaryWritable objects write themselves by calling back into these
 * methods.
 */
package com.welneria.framework.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

public class LittleEndianOutputStream extends FilterOutputStream {

	public LittleEndianOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * For example, 0x01020304 goes out as the bytes 04 03 02 01.
	 */
	public void writeInt(int v)
			throws IOException {
		out.write((v >>> 0) & 0xFF);
		out.write((v >>> 8) & 0xFF);
		out.write((v >>> 16) & 0xFF);
		out.write((v >>> 24) & 0xFF);
	}

	/**
	 * Only the low 32 bits are written, so 0xFFFFFFFFL yields four 0xFF bytes.
	 */
	public void writeUnsignedInt(long v)
			throws IOException {
		out.write((int) ((v >>> 0) & 0xFF));
		out.write((int) ((v >>> 8) & 0xFF));
		out.write((int) ((v >>> 16) & 0xFF));
		out.write((int) ((v >>> 24) & 0xFF));
	}
	
	/**
	 * Uses the platform default charset; null and an empty string both produce a zero length
	 * prefix.
	 */
	public void writeString(String s) throws IOException	{
		if (s == null) {
			writeBytes(null);
		} else {
			writeBytes(s.getBytes());
		}
	}


	/**
	 * Writes a four-byte little-endian length followed by the raw bytes.
	 */
	public void writeBytes(byte[] b) throws IOException	{
		if (b == null) {
			writeInt(0);
		} else {
			writeInt(b.length);
			out.write(b);
		}
	}
	
	/**
	 * Writes the string as length-prefixed UTF-16LE bytes.
	 */
	public void writeUtf16String(String s) throws IOException {
		if (s == null) {
			writeBytes(null);
		} else {
			// UTF-16LE adds no byte order mark, so the prefix is twice the character count.
			writeBytes(s.getBytes("UTF-16LE"));
		}
	}

	/**
	 * Pads with zero bytes up to len, but a longer string is written whole. For example, "abc"
	 * with len 5 gives three bytes then two zeros.
	 */
	public void writePaddedString(String s, int len) throws IOException	{
		byte[] b = s.getBytes();
		out.write(b);
		for (int i = b.length; i < len; i++) {
			out.write(0);
		}
	}

	public void writeShort(int s) throws IOException {
		writeShortLE((short)s);
	}

	public void writeShortLE(short s) throws IOException {
		out.write((s >>> 0) & 0xFF);
		out.write((s >>> 8) & 0xFF);
	}
	
	public void writeByte(byte b) throws IOException {
		out.write(b);
	}
	
	public void writeObject(BinaryWritable obj) throws IOException	{
		obj.writeTo(this);
	}

	public void writeLong(long l) throws IOException {
		out.write((int) ((l >>> 0) & 0xFF));
		out.write((int) ((l >>> 8) & 0xFF));
		out.write((int) ((l >>> 16) & 0xFF));
		out.write((int) ((l >>> 24) & 0xFF));
		out.write((int) ((l >>> 32) & 0xFF));
		out.write((int) ((l >>> 40) & 0xFF));
		out.write((int) ((l >>> 48) & 0xFF));
		out.write((int) ((l >>> 56) & 0xFF));
	}

	/**
	 * Hands the whole range to the wrapped stream instead of FilterOutputStream's byte-by-byte
	 * default.
	 */
	public void write(byte b[], int off, int len) throws IOException {
		out.write(b, off, len);
	}

	/**
	 * No count is written, so a reader must already know how many objects follow.
	 */
	public void writeObjects(Collection<BinaryWritable> objects) throws IOException {
			for (BinaryWritable os : objects) {
				writeObject(os);
		}
	}

}
