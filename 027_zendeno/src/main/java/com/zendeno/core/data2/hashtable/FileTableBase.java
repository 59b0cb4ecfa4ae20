package com.zendeno.core.data2.hashtable;

import com.zendeno.core.cache.Primes;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *
 * A simple open-addressing hash table. Collisions are resolved with double
 * hashing.
 *
 */
abstract class FileTableBase extends TableBase {
	/**
	 * Starts at zero, and since keys must not be zero, the first lookup never hits this cache.
	 */
	private long lastKey;

	// cache the last slot number found, for optimization purposes
	private int lastSlot;

	protected File backingFile;

	protected int slotCount;

	protected long totalBytes;

	protected final void zeroFill(RandomAccessFile file) throws IOException {
		// Zero-fill the file. Do this in chunks of 512K to avoid using too much
		// memory.
		byte[] chunk = new byte[512 * 1024];
		// Whole 512 KB blocks are written, so the file can grow past totalBytes up to the next 512
		// KB multiple; only totalBytes are used.
		for (long position = 0; position < totalBytes; position += chunk.length)
			file.write(chunk);
	}

	protected void finalize() throws Throwable {
		backingFile.delete();
		super.finalize();
	}

	protected long slotSize;

	protected final long offsetOf(int slot, int column) throws IOException {
		// The first valueWidth bytes of each slot hold its key, written by slotOf, and columns
		// count from after them. E.g. with both widths 8 a slot is 52 bytes, and column 40 of slot
		// 3 is byte 3*52 + 40 + 8 = 204.
		return ((long) slot) * slotSize + column + valueWidth;
	}

	public long getSlotValue(int slot) throws IOException {
		return readAtOffset(slot * slotSize);
	}

	protected FileTableBase(int capacity, int keyWidth, int valueWidth, int slotOverhead) throws IOException {
		super(keyWidth, valueWidth, slotOverhead);
		slotSize = slotOverhead + keyWidth;

		// We choose one prime number larger than 10% more than the requested
		// capacity.
		slotCount = (int) Primes.nextPrime((capacity * 10L) / 9);
		totalBytes = slotCount * slotSize;

		// Checked before the temp file exists, so an oversized table leaves no file. maxBytes runs
		// inside this constructor and must not read subclass fields.
		if (totalBytes > maxBytes())
			throw new IllegalArgumentException("file sizes exceeds " + maxBytes());

		backingFile = File.createTempFile("jpmp", ".tmp");
		RandomAccessFile file = new RandomAccessFile(backingFile, "rw");
		try {
			// Set the file size to the capacity * bytesPerEntry.
			file.setLength(totalBytes);

			// Subclass fields are not initialized yet here, so the fields setupStorage assigns
			// must have no initializers.
			setupStorage(file);

			// the temporary file is removed when the VM exits
			backingFile.deleteOnExit();
		} catch (IOException i) {
			file.close();
			backingFile.delete();

			throw i;
		}
	}

	protected abstract void setupStorage(RandomAccessFile file) throws IOException;

	protected abstract long readAtOffset(long pos) throws IOException;

	protected abstract void writeAtOffset(long pos, long value) throws IOException;

	public abstract int getIntAt(int slot, int column) throws IOException;

	public abstract long getLongAt(int slot, int column) throws IOException;

	public abstract void putIntAt(int slot, int column, int v) throws IOException;

	public abstract void putLongAt(int slot, int column, long v) throws IOException;

	/**
	 * Whether the table lives in mapped memory; plain file access is not.
	 */
	public boolean isMapped() {
		return false;
	}

	/**
	 * Key and counter columns are valueWidth bytes wide, link columns (left, right, parent) keyWidth
	 * bytes.
	 */
	public long getKeyWord(int slot, int column) {
		return getWord(slot, column, valueWidth);
	}

	public long getLinkWord(int slot, int column) {
		return getWord(slot, column, keyWidth);
	}

	public void putKeyWord(int slot, int column, long v) {
		putWord(slot, column, valueWidth, v);
	}

	public void putLinkWord(int slot, int column, long v) {
		putWord(slot, column, keyWidth, v);
	}

	private long getWord(int slot, int column, int width) {
		try {
			return width == 4 ? getIntAt(slot, column) : getLongAt(slot, column);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	private void putWord(int slot, int column, int width, long v) {
		try {
			if (width == 4)
				putIntAt(slot, column, (int) v);
			else
				putLongAt(slot, column, v);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	protected long maxBytes() {
		return Long.MAX_VALUE;
	}

	/**
	 * @param key
	 * must not be zero; value for non-used-slot is zero
	 */
	public int slotOf(long key) throws IOException {
		// Do a step-by-step lookup. The attempt # will start with 0 and
		// increase by one each time the lookup is attempted.
		if (key != lastKey) {
			// A lookup also inserts: an absent key is written into the first empty slot it probes.
			lastKey = key;
			int slot = probe(key, 0);
			int attempt = 1;

			while (true) {
				long value = readAtOffset(slot * slotSize);
				if (value == key) {
					// We found a slot where our key matches. No more work to do.
					lastSlot = slot;
					break;
				}

				if (value == 0) {
					// this is a new slot - write the key and we're done
					writeAtOffset(slot * slotSize, key);
					lastSlot = slot;
					break;
				}

				// Otherwise, the key was in a different slot (collision). So
				// perform the next lookup.
				slot = probe(key, attempt++);
			}
		}
		return lastSlot;
	}

	private int probe(long key, long attempt) {
		// Clearing the sign bit keeps both remainders non-negative.
		long hash = key & Long.MAX_VALUE;
		// Use double hashing: i = (m1 + attempt * (1 + h2)) % m
		// Arriving at the first slot again means that every slot has been probed.
		int m1 = (int) (hash % slotCount);
		// The step 1 + h2 lies between 1 and slotCount - 2, never a multiple of the prime
		// slotCount, so probing returns to m1 only after every slot. E.g. slotCount 11, hash 25:
		// m1 3, step 8, giving 3, 0, 8, 5, 2, 10, 7, 4, 1, 9, 6, then 3 again.
		int h2 = (int) (hash % (slotCount - 2));
		int i = (int) ((m1 + attempt * (1 + h2)) % slotCount);

		if (attempt > 0 && i == m1)
			throw new RuntimeException("map is full h2: " + h2 + ", i: " + i + ", m: " + slotCount);
		return i;
	}

	public int capacity() {
		return slotCount - 1;
	}

	public void dispose() {
		//all files are temporary, so there is no need to flush anything
		if (!backingFile.delete()) {
			try {
				backingFile.deleteOnExit();
			} catch (Exception ignored) {
			}
		}
	}

}
