/*
 * Counts the bytes that pass through the wrapped input stream by reads and skips, so getCount
 * reports how many bytes were consumed since construction or the last resetCount.
 */
package com.zendeno.core.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends FilterInputStream
{
	private long count;

	public CountingInputStream(InputStream in)
	{
		super(in);
		
		count = 0;
	}

	@Override
	public int read() throws IOException
	{
		int b = super.read();
		
		// A result of -1 marks end of stream and is not counted.
		if (b > -1)
		{
			count++;
		}
		
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int read = super.read(b, off, len);
		
		if (read > 0)
		{
			count += read;
		}
		
		return read;
	}
	
	@Override
	public long skip(long n) throws IOException
	{
		n = super.skip(n);
		
		count += n;
		
		return n;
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
