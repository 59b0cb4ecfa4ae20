/*
 * Keeps one sequence of non-zero long values in a shared PagedStore as a chain of blocks,
 * remembering only its newest block and two counters. Appends go through PagedStore.appendValue,
 * which starts a new block when the current one is full and returns the block to keep as head.
 * cursor hands the sequence to PagedStore.cursor, which walks the chain back from head. writeTo
 * and the DataInput constructor save and restore the three ints in the same order, so a restored
 * sequence only makes sense against the same store data.
 */
package com.zendeno.core.paged;

import com.zendeno.core.storage.recorder.ClassIdIterator;
import com.zendeno.core.storage.recorder.LongRecorder;
import com.zendeno.core.storage.FileHolder;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

public class LongSequence extends LongRecorder implements FileHolder {
	
		private PagedStore store;
		
		/**
		 * Index of the newest block; each block links back to the one before it.
		 */
		int head;
		/**
		 * Counts every slot used, padding zeros included; slot positions are derived from it, so
		 * it only grows.
		 */
		int writes;
		/**
		 * Counts padding slots and removed values, so size is writes minus skips.
		 */
		int skips;
		
		public LongSequence(PagedStore store) throws IOException {
			this.store = store;
			this.head = store.allocateBlock();
		}
		
		public LongSequence(PagedStore store, DataInput input) throws IOException {
			this.store = store;
			this.head = input.readInt();
			this.writes = input.readInt();
			this.skips = input.readInt();
		}
		
		public void writeTo(DataOutput output) throws IOException {
			output.writeInt(head);
			output.writeInt(writes);
			output.writeInt(skips);
		}
		
		@Override
		public ClassIdIterator cursor() {
			try {
				return store.cursor(this);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		
		@Override
		public boolean append(long value) {
			// Zero marks an empty or removed slot and is skipped when reading, so it cannot be
			// stored.
			if (value == 0) {
				return false;
			}
			try {
				head = store.appendValue(head, writes++, value);
				return true;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		
		public void appendPair(long first, long second) throws IOException {
			// Slot 0 of a block holds the link, leaving blockLength-1 value slots. Example:
			// blockLength 100 gives span 99; when writes % 99 is 98, a zero fills slot 98 and both
			// values go into slots 0 and 1 of a new block. A zero first or second is still dropped
			// by append.
			int span = store.getBlockLength() - 1;
			// pad the last slot of a block so both values land in the same block
			if ((writes % span) == (span-1)) {
				head = store.appendValue(head, writes++, 0L);
				skips++;
			}
			append(first);
			append(second);
		}
		@Override
		public int size() {
			return writes - skips;
		}
		
		/**
		 * Demo with 8-byte elements and 100-element blocks: removes multiples of 3 and the values
		 * 4 and 5 from seq1 through its cursor, then prints the size and what is left.
		 */
		public static void main(String[] args) throws IOException {
			PagedStore store = new PagedStore(8, 100, 10, null);
			
			LongSequence seq1 = new LongSequence(store);
			LongSequence seq2 = new LongSequence(store);
			LongSequence seq3 = new LongSequence(store);
			
			

			for(int i = 1; i < 1000; i++) {
				seq1.append(i);
				seq2.append(i*2);
				seq3.append(i*3);
			}
			
			ClassIdIterator it = seq1.cursor();
			
			while (it.hasNext()) {
				long value = it.next();
				System.out.println(value);
				if ((value % 3 == 0) || value == 4 || value == 5) {
					it.remove();
				}
			}
			System.out.println("-------------------------------------------------------------");
			System.out.println(seq1.size());
			System.out.println("-------------------------------------------------------------");
			ClassIdIterator it1 = seq1.cursor();
			while (it1.hasNext()) {
				long value = it1.next();
				System.out.println(value);
			}
			System.out.println("-------------------------------------------------------------");
			ClassIdIterator it2 = seq3.cursor();
			while (it2.hasNext()) {
				long value = it2.next();
				System.out.println(value);
			}
			store.close();
			
		}

		/**
		 * Returns the store's own file without saving; this is null when the store was built
		 * without a file.
		 */
		@Override
		public File export() throws IOException {
			return store.getFile();
		}		
}
