/*
 * Adapts a DataInput to PointerInput by passing each plain read straight to the wrapped stream and
 * adding pointer reads whose width comes from a size fixed at construction. Pointer reads go
 * through readInt or readLong, so they use the same bytes as the plain reads and can be mixed with
 * them in one stream. Strings go through DataSource's decoding rather than readUTF.
 */
package com.zendeno.core.util;

import com.zendeno.agent.data.DataSource;
import com.zendeno.agent.data.PointerInput;

import java.io.DataInput;
import java.io.IOException;

/**
 * Wrapper for a {@link DataInput} that knows about an object id size. The {@link #readPointer()} and
 * {@link #readString()} methods are provided for convenience.
 */
public class PointerDataInput implements PointerInput
{
	private DataInput input;

	private int pointerSize;

	public PointerDataInput(DataInput is, int pointerSize)
	{
		input = is;
		this.pointerSize = pointerSize;
	}

	@Override
	public long readPointer() throws IOException
	{
		// Only sizes 4 and 8 are accepted; any other size given to the constructor fails here, on
		// the first pointer read, not when the object is built.
		if (pointerSize == 4)
		{
			// The int is sign-extended to long, so a stored 0xFFFFFFFF comes back as -1.
			return readInt();
		}
		else if (pointerSize == 8)
		{
			return readLong();
		}
		throw new UnsupportedOperationException("unsupported pointer size " + pointerSize);
	}

	@Override
	public long readPointerOfSize(int pointerSize) throws IOException
	{
		// The size comes from the argument, not the field, and any value other than 4 reads 8
		// bytes; for example, 2 reads a long.
		return pointerSize == 4 ? readInt() : readLong();
	}

	@Override
	public int getPointerSize()
	{
		return pointerSize;
	}

	@Override
	public String readString() throws IOException
	{
		// Uses DataSource's string format, so the bytes must have been written in that same
		// format.
		return DataSource.readString(input);
	}

	@Override
	public void readFully(byte[] b) throws IOException
	{
		input.readFully(b);
	}

	@Override
	public void readFully(byte[] b, int off, int len) throws IOException
	{
		input.readFully(b, off, len);
	}

	@Override
	public int skipBytes(int n) throws IOException
	{
		return input.skipBytes(n);
	}

	@Override
	public boolean readBoolean() throws IOException
	{
		return input.readBoolean();
	}

	@Override
	public byte readByte() throws IOException
	{
		return input.readByte();
	}

	@Override
	public int readUnsignedByte() throws IOException
	{
		return input.readUnsignedByte();
	}

	@Override
	public short readShort() throws IOException
	{
		return input.readShort();
	}

	@Override
	public int readUnsignedShort() throws IOException
	{
		return input.readUnsignedShort();
	}

	@Override
	public char readChar() throws IOException
	{
		return input.readChar();
	}

	@Override
	public int readInt() throws IOException
	{
		return input.readInt();
	}

	@Override
	public long readLong() throws IOException
	{
		return input.readLong();
	}

	@Override
	public float readFloat() throws IOException
	{
		return input.readFloat();
	}

	@Override
	public double readDouble() throws IOException
	{
		return input.readDouble();
	}

	@Override
	public String readLine() throws IOException
	{
		return input.readLine();
	}

	@Override
	public String readUTF() throws IOException
	{
		return input.readUTF();
	}
}
