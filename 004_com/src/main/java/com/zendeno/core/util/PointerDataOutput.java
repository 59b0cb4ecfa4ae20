/*
 * Adapts a DataOutput to HeapVisitor by passing each plain write straight to the wrapped stream
 * and adding pointer writes whose width comes from a size fixed at construction. Pointers go
 * through writeInt or writeLong, so they can be mixed with the other writes in one stream. Strings
 * use DataSink's encoding rather than writeUTF.
 */
package com.zendeno.core.util;

import com.zendeno.agent.data.DataSink;
import com.zendeno.agent.data.HeapVisitor;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Wrapper for a {@link java.io.DataOutput} that knows about an object id size. The {@link #writePointer(long)} and
 * {@link #writeString(String)} methods are provided for convenience.
 */
public class PointerDataOutput implements HeapVisitor
{
	private DataOutput out;

	private int pointerSize;

	public PointerDataOutput(DataOutput os, int pointerSize)
	{
		out = os;
		this.pointerSize = pointerSize;
	}

	@Override
	public void writePointer(long value) throws IOException
	{
		// The size is not checked here: anything other than 4 writes 8 bytes, while
		// PointerDataInput.readPointer rejects sizes other than 4 and 8.
		if (pointerSize == 4)
		{
			// The cast keeps only the low 32 bits; for example, 0x100000002L is written as 2.
			writeInt((int)value);
		}
		else
		{
			writeLong(value);
		}
	}

	@Override
	public void writeString(String s) throws IOException
	{
		// Uses DataSink's string format, which the reading side must decode in the same way.
		DataSink.writeString(out, s);
	}

	@Override
	public int getPointerSize()
	{
		return pointerSize;
	}

	@Override
	public void write(int b) throws IOException
	{
		out.write(b);
	}

	@Override
	public void write(byte b[]) throws IOException
	{
		out.write(b);
	}

	@Override
	public void write(byte b[], int off, int len) throws IOException
	{
		out.write(b, off, len);
	}

	@Override
	public void writeBoolean(boolean v) throws IOException
	{
		out.writeBoolean(v);
	}

	@Override
	public void writeByte(int v) throws IOException
	{
		out.writeByte(v);
	}

	@Override
	public void writeShort(int v) throws IOException
	{
		out.writeShort(v);
	}

	@Override
	public void writeChar(int v) throws IOException
	{
		out.writeChar(v);
	}

	@Override
	public void writeInt(int v) throws IOException
	{
		out.writeInt(v);
	}

	@Override
	public void writeLong(long v) throws IOException
	{
		out.writeLong(v);
	}

	@Override
	public void writeFloat(float v) throws IOException
	{
		out.writeFloat(v);
	}

	@Override
	public void writeDouble(double v) throws IOException
	{
		out.writeDouble(v);
	}

	@Override
	public void writeBytes(String s) throws IOException
	{
		out.writeBytes(s);
	}

	@Override
	public void writeChars(String s) throws IOException
	{
		out.writeChars(s);
	}

	@Override
	public void writeUTF(String s) throws IOException
	{
		out.writeUTF(s);
	}
}
