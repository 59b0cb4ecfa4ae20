/*
 * Holds a long id that can be set directly, read from a PrimitiveReader at that reader's id width,
 * or read and written as a 4-byte int through DataInput and DataOutput.
 */
package com.zendeno.core.events;

import com.zendeno.core.analysis.io.PrimitiveReader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class IdHolder
{
	protected long id;

	public IdHolder()
	{
	}

	protected IdHolder(long id)
	{
		this.id = id;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public void readFrom(PrimitiveReader b) throws IOException
	{
		id = b.readId();
	}

	public void readFrom(DataInput is) throws IOException
	{
		id = is.readInt();
	}

	public void writeTo(DataOutput os) throws IOException
	{
		os.writeInt((int)id);
	}

	public void skipFrom(PrimitiveReader b) throws IOException
	{
		// Moves past an id without storing it, using the reader's own id size.
		b.skipBytes(b.getIdSize());
	}
}
