/*
 * Stores int values under long keys in a fixed-size open-addressing table whose slots each hold a
 * key of keySize bytes followed by a 4-byte value. Subclasses supply find, which locates or claims
 * a slot, and get and put turn that slot into a byte offset. The table starts in zero-filled
 * native memory, where key 0 marks an empty slot. saveTo writes the table to a file, frees the
 * native block and returns a read-only file-backed map over the same layout.
 */
package com.zendeno.core.addressmap;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.core.array.memory.ArrayFileIO;
import com.zendeno.core.heap.memory.NativeMemory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Maps addresses to int values.
 * Uses open addressing with double hashing; each key is stored next to its value in native memory,
 * so get and put allocate no objects.
 */
public abstract class AddressMap
{
	public static AddressMap create(int keySize, Mode mode, int nodes)
	{
		// A key size of 4 selects the int-keyed table, which ignores mode; any other size gives
		// the 8-byte-key table.
		return keySize == 4 ? new IntAddressMap(nodes) : new LongAddressMap(nodes, mode);
	}
	
	public static AddressMap createFile(int keySize, Mode mode, File file, boolean deleteOnClose) throws FileNotFoundException
	{
		return keySize == 4 ? new FileIntAddressMap(file, deleteOnClose) : new FileLongAddressMap(file, deleteOnClose, mode);
	}
	
	/**
	 * bounds checks are only done if the system property zendeno.checkAddressBounds is set
	 */
	protected static final boolean CHECK_BOUNDS = Boolean.getBoolean("zendeno.checkAddressBounds");

	public enum Mode
	{
		DEFAULT, GENERATION32, GENERATION64;
	}

	protected long address;
	public final long size;

	protected final int keySize;
	protected final Mode mode;
	protected long lastKey;

	protected abstract long find(long key, boolean forGetOperation) throws IOException;
	
	/**
	 * Used by file-backed maps: no native memory is allocated, so address stays 0, and size is the
	 * file length.
	 */
	protected AddressMap(boolean forFile, long size, int keySize, Mode mode)
	{
		this.keySize = keySize;
		this.size = size;
		this.mode = mode;
	}

	protected final long capacity()
	{
		// Slot count, e.g. 1200 bytes with 8-byte keys gives 1200 / 12 = 100 slots.
		return size / (keySize + 4);
	}

	protected AddressMap(int keySize, Mode mode, long nodes)
	{
		this.keySize = keySize;
		this.mode = mode;
		size = (nodes * (keySize + 4));
		address = NativeMemory.allocateZeroed(size);
	}
	
	private synchronized void persist(File file) throws IOException
	{
		if (address > 0 && file != null)
		{
			ArrayFileIO.writeFrom(file, address, size);
		}
		// The native block is freed even when nothing was written, so this map must not be used
		// afterwards.
		release();
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		close();
	}

	public void close()
	{
		release();
	}

	private synchronized void release()
	{
		if (address != 0)
		{
			NativeMemory.free(address);
			address = 0;
		}
	}

	public void put(long key, int value) throws IOException
	{
		long position = find(key, false);
		if (position >= 0)
		{
			writeValue(position, value);
		}
	}

	public int get(long key) throws IOException
	{
		// Key 0 is the empty-slot marker, so it is never looked up and reads as -1 like any
		// missing key.
		if (key != 0)
		{
			long position = find(key, true);
			if (position >= 0)
			{
				return readValue(position);
			}
		}
		return -1;
	}

	protected int readValue(long position) throws IOException
	{
		// The value follows the key inside its slot: with 8-byte keys, slot 3 has its value at 3 *
		// 12 + 8 = 44.
		long l = position * (keySize + 4) + keySize;
		if (CHECK_BOUNDS)
		{
			if (l < 0)
			{
				throw new IllegalArgumentException("offset: " + l);
			}
			if (l > size - 4)
			{
				throw new IllegalArgumentException("offset: " + l + " > " + (size - 4) + ", " + position + ", " + capacity() + ", " + keySize);
			}
		}
		return NativeMemory.getInt(address + l);
	}

	private void writeValue(long position, int value)
	{
		long l = position * (keySize + 4) + keySize;
		if (CHECK_BOUNDS)
		{
			if (l < 0)
			{
				throw new IllegalArgumentException("offset: " + l);
			}
			if (l > size - 4)
			{
				throw new IllegalArgumentException("offset: " + l + " > " + (size - 4) + ", " + position + ", " + capacity() + ", " + keySize);
			}
		}
		NativeMemory.putInt(address + l, value);
	}

	protected static int hash(int h)
	{
		// spreads the high bits of the hash code into the low bits
		h ^= (h >>> 20) ^ (h >>> 12);
		return h ^ (h >>> 7) ^ (h >>> 4);
	}

	public AddressMap saveTo(File folder) throws IOException
	{
		File addressFile;
		boolean delete;
		if (folder != null)
		{
			addressFile = new File(folder, "address.dat");
			delete = false;
		}
		else
		{
			addressFile = File.createTempFile("address.dat", ".tmp", AgentEnvironment.getTempDir());
			delete = true;
		}
		// The file must be written before createFile, since the new map takes its size from the
		// file length.
		this.persist(addressFile);
		return createFile(keySize, mode, addressFile, delete);
	}

}
