/*
 * Read-only int-keyed table over a file written by saveTo: the slot count comes from the file
 * length, and keys and values are read through a RandomAccessReader at the offsets the native
 * table uses. put throws, so lookups never claim slots.
 */
package com.zendeno.core.addressmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileIntAddressMap extends IntAddressMap
{
	private final RandomAccessReader reader;

	public FileIntAddressMap(File file, boolean deleteOnClose) throws FileNotFoundException
	{
		super(true, file.length());
		reader = new RandomAccessReader(file, deleteOnClose);
	}

	@Override
	public void close()
	{
		super.close();
		reader.close();
	}

	@Override
	protected int readKey(long position) throws IOException
	{
		return reader.readInt(position * (keySize + 4));
	}

	@Override
	protected int readValue(long position) throws IOException
	{
		return reader.readInt(position * (keySize + 4) + keySize);
	}

	@Override
	public void put(long key, int value)
	{
		throw new UnsupportedOperationException();
	}
}
