/*
 * Int-keyed open-addressing table with 8-byte slots, a 4-byte key then a 4-byte value, keyed by
 * the low 32 bits of the long passed in. find probes by double hashing from the key's home slot; a
 * put claims the first empty slot, while a get gives -1 on an empty slot or on returning to its
 * start. The last key and slot are cached, so a repeated get skips probing.
 */
package com.zendeno.core.addressmap;

import com.zendeno.core.heap.memory.NativeMemory;

import java.io.IOException;

class IntAddressMap extends AddressMap
{
	protected final int slotCount;

	protected int lastSlot;

	public IntAddressMap(int nodes)
	{
		super(4, Mode.DEFAULT, capacityFor(nodes));
		slotCount = (int) capacity();
	}

	private static int capacityFor(int nodes)
	{
		// table size for 15 slots per 11 nodes
		long capacity = TableSize.forCount((long) (nodes) * 15 / 11);
		// Slot numbers are ints, so larger tables are rejected; e.g. 1100 nodes pass 1100 * 15 /
		// 11 = 1500 to TableSize.forCount.
		if (capacity > Integer.MAX_VALUE)
		{
			throw new RuntimeException("Address map count " + capacity + " is too large. Please report this incident to support@vendor.example");
		}
		return (int) capacity;
	}

	protected IntAddressMap(boolean forFile, long size)
	{
		super(forFile, size, 4, Mode.DEFAULT);
		slotCount = (int) (size / (keySize + 4));
	}

	@Override
	protected long find(long dKey, boolean forGetOperation) throws IOException
	{
		if (forGetOperation)
		{
			if (dKey == lastKey)
			{
				return lastSlot;
			}
		}
		lastKey = dKey;
		int key = (int) dKey;
		int slot = probe(key, 0);
		int startSlot = slot;
		int h2Step = 1;
		while (true)
		{
			int k = readKey(slot);
			if (k == key)
			{
				break;
			}
			if (k != 0)
			{
				if (forGetOperation)
				{
					// On a get, coming back to the home slot after the first step means the whole
					// probe cycle is occupied without the key.
					if (slot == startSlot && h2Step > 1)
					{
						lastSlot = -1;
						return -1;
					}
				}
				slot = probe(key, h2Step++);
			}
			else
			{
				if (forGetOperation)
				{
					lastSlot = -1;
					return -1;
				}
				writeKey(slot, key);
				break;
			}
		}
		lastSlot = slot;
		return slot;
	}

	private int probe(int dKey, long h2Step)
	{
		// double hashing: the step width depends on a second hash of the key
		int keyHash = hash(dKey) & 0x7fffffff;
		// The step 1 + h2 lies between 1 and slotCount - 2; e.g. slotCount 11, keyHash 25 gives h2
		// 7, home slot 3 and step 8, so probes go 3, 0, 8.
		int h2 = keyHash % (slotCount - 2);
		int slot = keyHash % slotCount;
		int i = (int) ((slot + h2Step * (1 + h2)) % slotCount);
		// Reaching the home slot again on a later step means the probe cycle is used up.
		if (h2Step > 0 && i == slot)
		{
			throw new RuntimeException("map is full h2: " + h2 + ", i: " + i + ", m: " + slotCount);
		}
		return i;
	}

	protected int readKey(long position) throws IOException
	{
		long l = position * (4 + keySize);
		if (CHECK_BOUNDS)
		{
			if (l < 0)
			{
				throw new IllegalArgumentException("offset: " + l);
			}
			if (l > size - 4)
			{
				throw new IllegalArgumentException("offset: " + l + " > " + (size - 4) + ", " + position + ", " + slotCount + ", " + keySize);
			}
		}
		return NativeMemory.getInt(address + l);
	}

	private void writeKey(long position, int key)
	{
		long l = position * (4 + keySize);
		if (CHECK_BOUNDS)
		{
			if (l < 0)
			{
				throw new IllegalArgumentException("offset: " + l);
			}
			if (l > size - 4)
			{
				throw new IllegalArgumentException("offset: " + l + " > " + (size - 4) + ", " + position + ", " + slotCount + ", " + keySize);
			}
		}
		NativeMemory.putInt(address + l, key);
	}
}
