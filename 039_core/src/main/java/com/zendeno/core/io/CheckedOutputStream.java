/*
 * Passes every written byte through to the wrapped stream and feeds the same bytes into a CRC32,
 * so getChecksum gives the CRC32 of all bytes written since construction or the last reset.
 */
package com.zendeno.core.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

public class CheckedOutputStream extends FilterOutputStream
{
	private CRC32 crc;
	
	public CheckedOutputStream(OutputStream out)
	{
		super(out);
		
		crc = new CRC32();
		crc.reset();
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
		crc.update(b, off, len);
	}
	
	@Override
	public void write(int b) throws IOException
	{
		out.write(b);
		crc.update(b);
	}
	
	public void reset()
	{
		crc.reset();
	}
	
	public long getChecksum()
	{
		return crc.getValue();
	}
}
