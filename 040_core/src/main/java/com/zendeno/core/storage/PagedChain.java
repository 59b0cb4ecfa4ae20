/*
 * Keeps many linked lists of long values in fixed-length pages of one file-backed array, growing
 * the array as pages are allocated. Slot 0 of each page holds the index of the page allocated
 * before it and the other pageLength-1 slots hold values, so a list's head is its newest page.
 * append() fills slots and links in a fresh page when one fills; iteratorOf() walks a LongQueue
 * from its head page back along those links, skipping zero slots, which removeCurrent() uses to
 * delete entries.
 */
package com.zendeno.core.storage;

import com.zendeno.core.data.structures.IntIterator;
import com.zendeno.core.data.FileBackedList;
import com.zendeno.core.data.LongStore;

import java.io.File;
import java.io.IOException;

/**
 * A chain of pages of values backed by an array
 */

public class PagedChain implements LongStore,FileBackedList {
	private int valueSize;
	private int pageLength;
	private FileBackedArray backing;
	private int nextPage;
	private long capacity;
    private File file;
	
	
	/**
	 * Constructor
	 * @param valueSize		the size of each value, in bytes, stored in the array - must be either 4 or 8. 
	 */
	public PagedChain(int valueSize,int pageLength,int pageCount,File file) throws IOException {
		this.valueSize = valueSize;
		this.pageLength = pageLength;
		this.file = file;
		try {
			// A file that does not exist yet is passed as null, so the mapped array builds in a
			// temporary file; if mapping throws, the plain file array is tried instead.
			backing = new MappedLongArray(pageLength*pageCount*valueSize,valueSize,file==null || file.exists() ? file : null);
		} catch(IOException x) {
			backing = new FileLongArray(pageLength*pageCount*valueSize,valueSize,file,false);
		}
		backing.setDetachFile(file);
		capacity = backing.getLength();
    }
	
	public int allocatePage() throws IOException {
		// Grows only when the next page would start exactly at the end of the array; grow()
		// doubles the length.
		if(nextPage*pageLength*valueSize==capacity) {
			try {
				backing.grow();
			} catch(IOException x) {
				// growing failed - fall back to plain file access
				backing = new FileLongArray(0,valueSize,backing.getFile(),file==null);
			}
			capacity = backing.getLength();
		}
		return nextPage++;
	}
	
	public IntIterator iteratorOf(final LongQueue queue) throws IOException {
		// Values of the newest page come first: with pageLength 10 (9 values a page) and added 20,
		// tailCount is 2, so indices 0 and 1 read head-page slots 0 and 1, and index 2 starts the
		// previous page.
		final int tailCount = queue.added%(pageLength-1);
        final long[] longs = valueSize==4 ? null : new long[pageLength];
        final int[] ints = valueSize==8 ? null : new int[pageLength];
		return new IntIterator() {
			private int index;
			private int block = queue.head;
			private long valueOffset;
			private long value;
			
			public boolean hasNext() {
				while(index<queue.added) {
					try {
						int slot = index<tailCount ? index : (index-tailCount)%(pageLength-1);
						if(slot==0) {
							// After the first page, slot 0 of the page just read names the next
							// page to load.
							if(index>0)
                                if(valueSize==4)
                                    block = ints[0];
                                else
                                    block = (int)longs[0];
                            if(valueSize==4)
                                backing.readInts(block*pageLength,ints);
                            else
                                backing.readLongs(block*pageLength,longs);
						}
						++index;
						valueOffset = (block*pageLength+slot+1)*valueSize;
						if(valueSize==4)
                            value = ints[slot+1];
                        else
                            value = longs[slot+1];
						// Zero slots are padding or removed values.
						if(value!=0)
							return true;
					} catch(IOException x) {
						x.printStackTrace();
						throw new RuntimeException(x);
					}
				}
				return false;
			}

			public long next() {
				// value is 0 whenever no unread value is pending, so next() works without a prior
				// hasNext().
				if(value==0 && !hasNext())
					throw new IndexOutOfBoundsException();
				long r = value;
				value = 0;
				return r;
			}
			
			public void removeCurrent() {
				try {
					// Zeroes the slot of the value last returned, so later iterations skip it.
					backing.writeValue(valueOffset,0);
					++queue.removed;
				} catch(IOException x) {
					x.printStackTrace();
					throw new RuntimeException(x);
				}
			}
		};
	}
	
	public int append(int head,int offsetInList,long value) throws IOException {
		int offsetInPage = offsetInList%(pageLength-1);
		// The head page is full: a new page, linked back to the old head through its slot 0,
		// becomes the head.
		if(offsetInPage==0 && offsetInList>0) {
			int newHead = allocatePage();
			backing.writeValue(newHead*pageLength*valueSize,head);
			head = newHead;
		}
		backing.writeValue((head*pageLength+offsetInPage+1)*valueSize,value);
		return head;
	}
	
	public void close() {
		backing.close();
	}
    
    public File detachFile() throws IOException {
		return backing.detachFile();
	}

	public int getPageLength() {
		return pageLength;
	}
    
    public File getFile() {
        return file;
    }
}
