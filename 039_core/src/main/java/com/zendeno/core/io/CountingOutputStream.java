/*
 * Counts bytes written to the wrapped stream, adding len for each array write and one for each
 * single-byte write; resetCount restarts the tally from zero.
 */
package com.zendeno.core.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends FilterOutputStream
{
	private long count;
	
	public CountingOutputStream(OutputStream out)
	{
		super(out);
		count = 0;
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
		count += len;
	}
	
	@Override
	public void write(int b) throws IOException
	{
		out.write(b);
		count++;
	}

	public long getCount()
	{
		return count;
	}
	
	public void resetCount()
	{
		count = 0;
	}
}
