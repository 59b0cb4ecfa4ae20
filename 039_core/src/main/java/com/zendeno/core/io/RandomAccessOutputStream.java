/*
 * Presents a RandomAccessFile as an OutputStream writing at the file's current pointer, so other
 * use of the same file moves where this stream writes.
 */
package com.zendeno.core.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RandomAccessOutputStream extends OutputStream
{
	private RandomAccessFile file;

	public RandomAccessOutputStream(RandomAccessFile file)
	{
		this.file = file;
	}

	@Override
	public void write(int b) throws IOException
	{
		file.write(b);
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		file.write(b, off, len);
	}
}
