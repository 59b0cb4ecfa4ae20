/*
 * Hands out fixed-size blocks of value slots in a file array and appends values to chains of
 * blocks, one chain per entry. Slot 0 of each block links to the previous block of the same entry.
 * Insert writes into the head block until it holds entriesPerBlock - 1 values, then chains a fresh
 * block, and iterate returns a cursor that walks the chain backwards.
 */
package com.zendeno.core.filecache;

import com.zendeno.core.util.FileProvider;
import com.zendeno.core.util.Refreshable;
import com.zendeno.core.util.collections2.LongIterator;

import java.io.File;
import java.io.IOException;

public class BlockStore implements Refreshable, FileProvider {
	FileArray store;
	int valueSize;
	int entriesPerBlock;
	private File file;

	private long capacity;
	private int count;
	
	public BlockStore(int valueSize, int entriesPerBlock, int startCapacity, File filename) throws IOException {
		this.valueSize = valueSize;
		this.entriesPerBlock = entriesPerBlock;
		this.file = filename;
		
		try {
			// The mapped array reuses the file only if it already exists, otherwise it gets a
			// temporary file; if mapping fails, the store falls back to plain file access on the
			// given file.
			store = new MappedFileArray(startCapacity * entriesPerBlock * valueSize, valueSize, filename != null && filename.exists() ? filename : null);
		}
		catch(IOException ex) {
			store = new RandomAccessFileArray(startCapacity * entriesPerBlock * valueSize, valueSize, filename, false);
		}
		store.setTargetFile(filename);
		
		capacity = store.getLength();
	}
	
	public int allocateBlock() throws IOException {
		// capacity is counted in bytes. When every block is taken, the array doubles; if growing
		// fails, it is reopened unmapped on its current file, and that file is temporary when no
		// target file was given.
		if(count * entriesPerBlock * valueSize == capacity) {
			try {
				store.grow();
			}
			catch(IOException ex) {
				store = new RandomAccessFileArray(0, valueSize, store.getCurrentFile(), file == null);
			}
			capacity = store.getLength();
		}
			
		return count++;
	}

	public LongIterator iterate(Entry entry) throws IOException {
		int headCount = entry.total % (entriesPerBlock - 1); 

		long[] longs = valueSize ==  4 ? null : new long[entriesPerBlock];
		int[] ints = valueSize ==  8 ? null : new int[entriesPerBlock];
		
		return new BlockCursor(this, entry, headCount, ints, longs);
	}
	
	public int insert(int head, int total, long value) throws IOException {
		int headCount = total % (entriesPerBlock - 1); 
		
		// With 100 slots per block, total 99 means the head is full, so value 100 goes to slot 1
		// of a new block; total 0 uses the block that Entry already allocated.
		if(headCount == 0 && total > 0) {
			int block = allocateBlock();
			
			// the first slot of a new block links to the previous block
			store.writeEntry(block * entriesPerBlock * valueSize, head);
			
			head = block;
		}
		
		store.writeEntry((head * entriesPerBlock + headCount + 1) * valueSize, value);

		return head;
	}

	@Override
	public void refresh() {
		store.refresh();
	}
	
	@Override
	public File getFile() throws IOException {
		return store.getFile();
	}

	public int getEntriesPerBlock() {
		return entriesPerBlock;
	}

	public File getTargetFile() {
		return file;
	}
}
