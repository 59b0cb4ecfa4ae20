/*
 * Divides a FileStorage into equal blocks of blockLength elements that LongSequence objects chain
 * into lists. Element 0 of each block holds the index of the sequence's previous block and
 * elements 1 onward hold values, so a block carries blockLength-1 values. appendValue writes
 * values and allocates and links blocks, and cursor reads a sequence from its newest block back
 * through these links. Storage is memory-mapped when possible, with StreamStorage used when
 * mapping or growing fails.
 */
package com.zendeno.core.paged;

import com.zendeno.core.storage.recorder.ClassIdIterator;
import com.zendeno.core.storage.FileHolder;
import com.zendeno.core.storage.LongStore;

import java.io.File;
import java.io.IOException;

public class PagedStore implements LongStore, FileHolder {
	
	private FileStorage storage;
	
	private int elementSize;
	
	private int blockLength;
	
	private File file;

	/**
	 * capacity is the storage length in bytes; count is the number of blocks handed out.
	 */
	private long capacity;
	private int count;
	
	public PagedStore(int elementSize, int blockLength, int blockCount, File file) throws IOException {
		this.elementSize = elementSize;
		this.blockLength = blockLength;
		this.file = file;
		
		try {
			// Example: 8-byte elements, 100-element blocks and 10 blocks give 8000 bytes. An
			// existing file is reused only through the mapped path.
			this.storage = new MappedStorage(blockLength * blockCount * elementSize, elementSize, file != null && file.exists() ? file : null);
		} catch (IOException e) {
			this.storage = new StreamStorage(blockLength * blockCount * elementSize, elementSize, file, false);
		}
		this.storage.setTarget(file);
		this.capacity = storage.getLength();
	}
	

	public int allocateBlock() throws IOException {
		// Grows once allocated blocks fill the storage exactly: ten 800-byte blocks reach 8000, so
		// the eleventh allocation doubles it to 16000.
		if (count * blockLength * elementSize == capacity) {
			try {
				storage.grow();
			} catch (IOException e) {
				// Reopens the same file as StreamStorage with its length kept, deleting it on
				// close only when the store had no file.
				storage = new StreamStorage(0, elementSize, storage.getFile(), file == null);
			}
			capacity = storage.getLength();
		}
		return count++;
	}
	public ClassIdIterator cursor(final LongSequence seq) throws IOException {
		// Number of values in the head block, read first. Example: blockLength 100 and 150 writes
		// give split 51; indices 0 to 50 come from the head block, indices 51 to 149 from slots 0
		// to 98 of the block before it.
		final int split = seq.writes % (blockLength-1);
		
		final long[] longs = elementSize == 4 ? null : new long[blockLength];
		final int[] ints = elementSize == 8 ? null : new int[blockLength]; 
		
		final ClassIdIterator it = new ClassIdIterator() {
			private int index;
			private long value;
			
			private int block = seq.head;
			private long position;
			@Override
			public boolean hasNext() {
				while (index < seq.writes) {
					try {
						final int slot;
						
						
						if (index < split) {
							slot = index;
						} else {
							slot = (index - split) % (blockLength-1);
						}
						// At slot 0 the block's elements are loaded; after the first block, the
						// link in element 0 of the block just read gives the next, older block.
						if (slot == 0) {
							if (index > 0) {
								// slot 0 of a block links to the next block to read
								if (elementSize == 4) {
									block = ints[0];
								} else {
									block = (int) longs[0];
								}
							}
							if (elementSize == 4) {
								storage.readInts(block * blockLength, ints);
							} else {
								storage.readLongs(block * blockLength, longs);
							}
						}
						index++;
						// Byte offset of the current value, kept for remove.
						position = ((block * blockLength + slot + 1) * elementSize);
						if (elementSize == 4) {
							value = ints[slot+1];
						} else {
							value = longs[slot+1];
						}
						// Padding and removed values are zero and are skipped.
						if (value == 0) {
							continue;
						}
						return true;
					} catch (IOException e) {
						e.printStackTrace();
						throw new RuntimeException(e);
					}
				}
				return false;
			}
			
			@Override
			public long next() {
				// value holds the one value hasNext found but next has not returned; clearing it
				// makes the following hasNext move on.
				if (value == 0 && !hasNext()) {
					throw new IndexOutOfBoundsException();
				}
				long result = value;
				value = 0L;
				return result;
			}
			
			@Override
			public void remove() {
				try {
					// Zeroes the slot of the value last found and counts it in skips.
					storage.writeValue(position, 0L);
					seq.skips++;
				} catch (IOException e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}
		};

		return it;
	}

	public int appendValue(int block, int index, long value) throws IOException {
		// Example: blockLength 100, index 99 gives slot 0, so a new block is allocated, its
		// element 0 gets the old block index, and the value goes into element 1; the returned
		// block becomes the caller's head.
		int slot = index % (blockLength - 1);
		
		if (slot == 0 && index > 0) {
			// a full block: start a new one whose first slot links back to the current block
			int newBlock = allocateBlock();
			storage.writeValue(newBlock * blockLength * elementSize, block);
			block = newBlock;
		}
		storage.writeValue((block * blockLength + slot + 1) * elementSize, value);
		return block;
	}

	@Override
	public void close() {
		storage.close();
	}
	@Override
	public File export() throws IOException {
		return storage.export();
	}
	
	public int getBlockLength() {
		return blockLength;
	}
	
	public File getFile() {
		return file;
	}
}
