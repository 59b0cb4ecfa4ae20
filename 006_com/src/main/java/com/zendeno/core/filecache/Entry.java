/*
 * Keeps one collection of longs as a chain of blocks inside a shared BlockStore, tracking the head
 * block, the slots used and how many of them were cleared. Values are appended through the store's
 * insert, which can move the head to a new block. They are read back and removed through the
 * store's cursor. Head, total and removed are saved by writeTo and restored, in the same order, by
 * the DataInput constructor.
 */
package com.zendeno.core.filecache;

import com.zendeno.core.util.FileProvider;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.util.collections2.AbstractLongCollection;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

public class Entry extends AbstractLongCollection implements FileProvider {
	private BlockStore store;
	int head;
	/**
	 * Counts every used slot, including removed values and padding zeros, so it also fixes where
	 * the next insert goes.
	 */
	int total;
	int removed;
	
	public Entry(BlockStore store) throws IOException {
		this.store = store;
		head = store.allocateBlock();
	}

	public Entry(BlockStore store, DataInput dataInput) throws IOException {
		this.store = store;
		head = dataInput.readInt();
		total = dataInput.readInt();
		removed = dataInput.readInt();
	}

	public void writeTo(DataOutput out) throws IOException {
		out.writeInt(head);
		out.writeInt(total);
		out.writeInt(removed);
	}
	
	@Override
	public LongIterator iterator() {
		try {
			return store.iterate(this);
		}
		catch(IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean add(long value) {
		// Zero is refused because the cursor reads zero slots as empty.
		if(value == 0) return false;
		try {
			head = store.insert(head, total++, value);
			return true;
		}
		catch(IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void addPair(long value1, long value2) throws IOException {
		int block = store.getEntriesPerBlock() - 1;
		
		// keep both values of a pair in the same block by skipping the last slot
		if(total % block == block - 1) {
			head = store.insert(head, total++, 0);
			removed++;
		}
		
		add(value1);
		add(value2);
	}
	
	@Override
	public int size() {
		return total - removed;
	}
	
	public static void main(String[] args) throws IOException {
		// Three entries share one temporary store of 8-byte values, so their blocks interleave in
		// the file.
		BlockStore blocks = new BlockStore(8, 100, 10, null); 
		
		Entry e1 = new Entry(blocks);
		Entry e2 = new Entry(blocks);
		Entry e3 = new Entry(blocks);
		
		for(int i = 1; i < 1000; i++) {
			e1.add(i);
			e2.add(i * 2);
			e3.add(i * 3);
		}
		
		LongIterator cursor1 = e1.iterator();
		while(cursor1.hasNext()) {
			long value = cursor1.next();
			System.out.println(value);
			
			if(value % 3 == 0 || value == 4 || value == 5) cursor1.remove();
		}
		System.out.println("-------------------------------------------------------------");
		System.out.println(e1.size());
		System.out.println("-------------------------------------------------------------");
		LongIterator cursor2 = e1.iterator();
		while(cursor2.hasNext()) {
			long value = cursor2.next();
			System.out.println(value);
		}
		
		System.out.println("-------------------------------------------------------------");
		LongIterator cursor3 = e3.iterator();
		while(cursor3.hasNext()) {
			long value = cursor3.next();
			System.out.println(value);
		}

		blocks.refresh();
	}

	@Override
	public File getFile() throws IOException {
		return store.getTargetFile();
	}
}
