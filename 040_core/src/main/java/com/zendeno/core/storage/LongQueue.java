package com.zendeno.core.storage;

import com.zendeno.core.data.structures.IntIterator;
import com.zendeno.core.data.structures.PersistentStructure;
import com.zendeno.core.data.FileBackedList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

/**
 * Queue of non-zero long values stored in a PagedChain.
 */

public class LongQueue extends PersistentStructure implements FileBackedList {
    private PagedChain store;
    /**
     * The newest page of the chain. Older pages are reached through the link slot of each page.
     */
    int head;
    /**
     * Counts every appended slot, zero padding included, and gives the position of the next value.
     * removed counts removals and padding, so the difference is the live size.
     */
    int added;
    int removed;

    public LongQueue(PagedChain store) throws IOException {
        this.store = store;
        // A new queue owns one page from the start.
        head = store.allocatePage();
    }
    
	public LongQueue(PagedChain store,DataInput in) throws IOException {
		this.store = store;
		// Fields are read in the order writeTo writes them.
		head = in.readInt();
		added = in.readInt();
		removed = in.readInt();
	}
	
	public void writeTo(DataOutput out) throws IOException {
		out.writeInt(head);
		out.writeInt(added);
		out.writeInt(removed);
	}
	
	public IntIterator iterator() {
		try {
			return store.iteratorOf(this);
		} catch(IOException x) {
			throw new RuntimeException(x);
		}
	}
	
	public boolean add(long value) {
	    // Zero marks an empty or removed slot, so it cannot be stored and is refused.
	    if(value==0)
            return false;
        
		try {
			head = store.append(head,added++,value);
            return true;
		} catch(IOException x) {
			throw new RuntimeException(x);
		}
    }
    
    public void addPair(long a,long b) throws IOException {
		// Value slots per page, since slot 0 holds the link.
		int pageSize = store.getPageLength()-1;
		// remember, one slot in each page is reserved for the 'next page' pointer, so a pair starting on
		// the last value slot of a page would be split across two pages
		// therefore, if the added count would hit the end of this page, we add a placeholder zero value
		if(added%pageSize==pageSize-1) {
			head = store.append(head,added++,0);
			// The padding counts as removed, so size() leaves it out.
			removed++;
		}
		add(a);
		add(b);
	}
	
	/**
	 * Returns the size of the queue - i.e. the number of items added after removals have been accounted for, but
	 * <em>not</em> including padding 0 values appended by addPair().
	 */
	
	public int size() {
	    return added-removed;
	}
	
	public static void runDemo(String[] args) throws IOException {
		PagedChain store = new PagedChain(8,100,10,null);
		LongQueue q = new LongQueue(store);
		LongQueue q2 = new LongQueue(store);
		LongQueue q3 = new LongQueue(store);
		for(int i = 1 ; i < 1000 ; ++i) {
			q.add(i);
			q2.add(i*2);
			q3.add(i*3);
		}
		IntIterator i = q.iterator();
		while(i.hasNext()) {
			long x = i.next();
			System.out.println(x);
			if(x%3==0 || x==4 || x==5)
				i.removeCurrent();
		}
		System.out.println("-------------------------------------------------------------");
		System.out.println(q.size());
		System.out.println("-------------------------------------------------------------");
		i = q.iterator();
		while(i.hasNext()) {
			long x = i.next();
			System.out.println(x);
		}
		System.out.println("-------------------------------------------------------------");
		i = q3.iterator();
		while(i.hasNext()) {
			long x = i.next();
			System.out.println(x);
		}
		store.close();
	}

    public File detachFile() throws IOException {
        return store.getFile();
    }
}
