/*
 * Table with 12-byte slots, each holding the full long key and then a 4-byte int value. find works
 * like the int version: a put claims the first empty slot, a get fails on an empty slot or a full
 * cycle, and the last result is cached. The difference is hashing, where mode chooses how the long
 * key is reduced before the bit-spreading step.
 */
package com.zendeno.core.addressmap;

import com.zendeno.core.heap.memory.NativeMemory;

import java.io.IOException;

class LongAddressMap extends AddressMap
{
	protected final long slotCount;

	protected long lastSlot;

	public LongAddressMap(int nodes, Mode mode)
	{
		super(8, mode, capacityFor(nodes));
		slotCount = capacity();
	}

	private static long capacityFor(int nodes)
	{
		// table size for 15 slots per 11 nodes
		long capacity = TableSize.forCount(((long) (nodes) * 15 / 11));
		// Unlike the int table there is no upper limit here, since slot numbers are longs.
		return capacity;
	}

	protected LongAddressMap(boolean forFile, long size, Mode mode)
	{
		super(forFile, size, 8, mode);
		slotCount = size / (keySize + 4);
	}

	@Override
	protected long find(long key, boolean forGetOperation) throws IOException
	{
		if (forGetOperation)
		{
			if (key == lastKey)
			{
				return lastSlot;
			}
		}
		lastKey = key;
		long slot = probe(key, 0);
		long startSlot = slot;
		int h2Step = 1;
		while (true)
		{
			long k = readKey(slot);
			if (k == key)
			{
				break;
			}
			if (k != 0)
			{
				if (forGetOperation)
				{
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

	/**
	 * Selects the top three bits (61 to 63) of a key.
	 */
	private static final long HIGH_BITS_MASK = 0b11100000L << 56;
	private static final long GEN64_MASK = 0x1fffffffL;
	private static final long GEN32_MASK = 0x7ffffffL;

	private long hashOf(long dKey)
	{
		switch (mode)
		{
			case GENERATION32:
			{
				// Keys with any of the top three bits set are folded: e.g. bit 63 plus low bits 5
				// becomes 5 | 1L << 61 before hashing, dropping bits 27 to 60. Keys with those
				// bits clear are hashed whole.
				long highBits = dKey & HIGH_BITS_MASK;
				if (highBits != 0)
				{
					// keeps the low 27 bits and moves the top 3 bits down by 2
					return hash((dKey & GEN32_MASK) | (highBits >>> 2));
				}
				else
				{
					return hash(dKey);
				}
			}
			case GENERATION64:
			{
				// Same folding as GENERATION32 but keeping 29 low bits, so bits 29 to 60 are
				// dropped.
				long highBits = dKey & HIGH_BITS_MASK;
				if (highBits != 0)
				{
					// keeps the low 29 bits and moves the top 3 bits down by 2
					return hash((dKey & GEN64_MASK) | (highBits >>> 2));
				}
				else
				{
					return hash(dKey);
				}
			}

			case DEFAULT:
			default:
			{
				// The 64-bit key is XOR-folded to 32 bits and spread with the int hash inherited
				// from AddressMap, since an int argument selects that overload.
				return hash((int) (dKey ^ (dKey >>> 32)));
			}
		}
	}

	private static long hash(long h)
	{
		// spreads the high bits of the hash code into the low bits
		h ^= (h >>> 20) ^ (h >>> 12);
		return h ^ (h >>> 7) ^ (h >>> 4);
	}

	private long probe(long dKey, long h2Step)
	{
		// double hashing: the step width depends on a second hash of the key
		long keyHash = hashOf(dKey) & 0x7fffffffffffffffL;
		// keyHash is masked to be non-negative, so both remainders are valid slot indices or step
		// offsets.
		long h2 = keyHash % (slotCount - 2);
		long slot = keyHash % slotCount;

		long i = (slot + h2Step * (1 + h2)) % slotCount;
		if (h2Step > 0 && i == slot)
		{
			throw new RuntimeException("map is full h2: " + h2 + ", i: " + i + ", m: " + slotCount);
		}
		return i;
	}

	private void writeKey(long position, long key)
	{
		long l = position * (4 + keySize);
		if (CHECK_BOUNDS)
		{
			if (l < 0)
			{
				throw new IllegalArgumentException("offset: " + l);
			}
			if (l > size - 8)
			{
				throw new IllegalArgumentException("offset: " + l + " > " + (size - 8) + ", " + position + ", " + slotCount + ", " + keySize);
			}
		}
		NativeMemory.putLongPortable(address + l, key);
	}

	protected long readKey(long position) throws IOException
	{
		long l = position * (4 + keySize);
		if (CHECK_BOUNDS)
		{
			if (l < 0)
			{
				throw new IllegalArgumentException("offset: " + l);
			}
			if (l > size - 8)
			{
				throw new IllegalArgumentException("offset: " + l + " > " + (size - 8) + ", " + position + ", " + slotCount + ", " + keySize);
			}
		}
		return NativeMemory.getLongPortable(address + l);
	}
}
