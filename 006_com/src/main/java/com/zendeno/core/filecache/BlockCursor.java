/*
 * Yields an entry's nonzero values, newest block first, by following the link in slot 0 of each
 * block back to the previous one. It reads a whole block at a time into the buffer that matches
 * the store's value size. It keeps the byte offset of the last returned slot so that remove can
 * zero that slot in the file.
 */
package com.zendeno.core.filecache;

import com.zendeno.core.util.collections2.LongIterator;

import java.io.IOException;

class BlockCursor implements LongIterator {
	final BlockStore store;
	final Entry entry;
	final int headCount;
	final long[] longValues;
	final int[] intValues;
	private int blockIndex;
	private int index;
	private long offset;
	private long value;

	BlockCursor(BlockStore store, Entry entry, int headCount, int[] intValues, long[] longValues) {
		this.store = store;
		this.entry = entry;
		this.headCount = headCount;
		this.intValues = intValues;
		this.longValues = longValues;
		
		blockIndex = entry.head;
	}
	
	@Override
	public boolean hasNext() {
		while(index < entry.total) {
			try {
				int loc;
				if(index < headCount) {
					loc = index;
				}
				else {
					// Only the head block can be partly filled: with 99 values per block and
					// headCount 52, indices 52 and 151 give loc 0 and start the two older, full
					// blocks.
					loc = (index - headCount) % (store.entriesPerBlock - 1);
				}
				
				if(loc == 0) {
					// follow the link stored in the first slot to the previous block
					if(index > 0) {
						if(store.valueSize == 4) {
							blockIndex = intValues[0];
						}
						else {
							blockIndex = (int) longValues[0];
						}
					}
					if(store.valueSize == 4) {
						store.store.readInts(blockIndex * store.entriesPerBlock, intValues);
					}
					else {
						store.store.readLongs(blockIndex * store.entriesPerBlock, longValues);
					}
				}
				
				index++;
				
				offset = (blockIndex * store.entriesPerBlock + loc + 1) * store.valueSize;
				if(store.valueSize == 4) {
					value = intValues[loc + 1];
				}
				else {
					value = longValues[loc + 1];
				}
				
				// Zero marks a removed or padding slot, so the loop moves on to the next one.
				if(value != 0) return true;
			}
			catch(IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		return false;
	}

	@Override
	public long next() {
		// A nonzero value was already fetched by hasNext; clearing it makes the next call advance.
		if(value != 0 || hasNext()) {
			long result = value;
			value = 0;
			return result;
		}
		else {
			throw new IndexOutOfBoundsException();
		}
	}

	@Override
	public void remove() {
		try {
			store.store.writeEntry(offset, 0);
			entry.removed++;
		}
		catch(IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
}
