/*
 * Presents a RandomAccessFile as an InputStream reading at the file's current pointer, so other
 * use of the same file moves where this stream reads.
 */
package com.zendeno.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RandomAccessInputStream extends InputStream
{
	private RandomAccessFile file;

	public RandomAccessInputStream(RandomAccessFile file)
	{
		this.file = file;
	}

	@Override
	public int read() throws IOException
	{
		return file.read();
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		return file.read(b, off, len);
	}
}
