/*
 * Gives positioned reads of 4- and 8-byte values from a file opened read-only, returning them in
 * the host's native byte order, and close releases the handle and can remove the file. Each read
 * seeks and then reads under the object's lock, so one caller's seek cannot be interleaved with
 * another caller's read.
 */
package com.zendeno.core.addressmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

/**
 * Reads int and long values in native byte order from a file.
 */
public class RandomAccessReader
{
	private final File file;
	private final boolean deleteOnClose;
	private final RandomAccessFile randomAccessFile;
	private final boolean needsByteSwap;

	public RandomAccessReader(File file, boolean deleteOnClose) throws FileNotFoundException
	{
		this.file = file;
		this.deleteOnClose = deleteOnClose;
		randomAccessFile = new RandomAccessFile(file, "r");
		// RandomAccessFile reads big-endian, so a swap is needed exactly when the host is
		// little-endian.
		needsByteSwap = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
	}

	public void close()
	{
		try
		{
			randomAccessFile.close();
		}
		catch (IOException e)
		{
		}
		if (deleteOnClose)
		{
			if (file != null && file.isFile())
			{
				// When immediate deletion fails, removal is deferred to JVM exit, and any failure
				// of that request is ignored.
				if (!file.delete())
				{
					try
					{
						file.deleteOnExit();
					}
					catch (Exception e)
					{
					}
				}
			}
		}
	}

	public synchronized int readInt(long l) throws IOException
	{
		randomAccessFile.seek(l);
		int i = randomAccessFile.readInt();
		if (needsByteSwap)
		{
			i = Integer.reverseBytes(i);
		}
		return i;
	}

	public synchronized long readLong(long l) throws IOException
	{
		randomAccessFile.seek(l);
		long i = randomAccessFile.readLong();
		if (needsByteSwap)
		{
			i = Long.reverseBytes(i);
		}
		return i;
	}
}
