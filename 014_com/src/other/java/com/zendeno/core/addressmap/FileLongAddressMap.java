/*
 * Read-only 8-byte-key table over a saved file: sizes come from the file length, and keys and
 * values are read through a RandomAccessReader instead of native memory, while put throws. The
 * mode must be the one the table was built with, since it decides where each key hashes.
 */
package com.zendeno.core.addressmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileLongAddressMap extends LongAddressMap
{
	private final RandomAccessReader reader;

	public FileLongAddressMap(File file, boolean deleteOnClose, Mode mode) throws FileNotFoundException
	{
		super(true, file.length(), mode);
		reader = new RandomAccessReader(file, deleteOnClose);
	}

	@Override
	public void close()
	{
		super.close();
		reader.close();
	}

	@Override
	protected long readKey(long position) throws IOException
	{
		return reader.readLong(position * (keySize + 4));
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
