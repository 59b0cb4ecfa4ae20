/*
 * Keeps a reverse index from each object id to the ids of the objects that refer to it. Up to
 * three referrers are held inline in the snapshot index's RefRecord. A fourth moves all of them
 * into a StoreBase kept in objects, which is replaced by a spill store once it holds
 * LIST_SPLIT_SIZE entries. A weak reference is stored as WEAK_MARKER followed by the referrer.
 * getReferences wraps either form in WeakRefFilter, which drops or keeps those pairs. Once an id
 * has a StoreBase, its RefRecord slots are no longer read.
 */
package com.zendeno.core.heap.walk;

import com.zendeno.core.collections.Compactable;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.util.collections.index.HeapIndex;
import com.zendeno.core.util.collections.index.ObjectCursor;
import com.zendeno.core.collections.api.store.StoreBase;
import com.zendeno.core.util.primitive.sets.LongSetView;
import com.zendeno.core.cache.StoreFactory;
import com.zendeno.core.data2.AbstractHeapReader;
import com.zendeno.core.heap.refs.RefIndex.RefRecord;
import com.zendeno.core.heap.refs.RefIndex.RefRecordVisitor;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ReferenceStore implements Compactable
{
    private HeapIndex<StoreBase> objects;
    private AbstractHeapReader snapshot;

    /**
     * A single cursor is shared by all inline lookups, so each getReferences call over a RefRecord
     * restarts it, and an earlier iterator over an inline record must be used up first.
     */
    private RefFieldIterator cursor = new RefFieldIterator();
    private static int LIST_SPLIT_SIZE = 500;

    private static final long WEAK_MARKER = 2;

    public ReferenceStore(AbstractHeapReader snapshot) throws IOException
	{
		this.snapshot = snapshot;
	  
		objects = StoreFactory.createIndex(snapshot.getIdSize());
	}

	/**
	 * Returns null when the id has neither a store nor an index record. When a store exists, it is
	 * preferred over the inline slots.
	 */
	public LongIterator getReferences(long id, boolean includeWeak) throws IOException
	{
		LongIterator cursor = null;
		StoreBase objs = objects.get(id);
		if (objs != null)
		{
			cursor = objs.iterator();
		}
		else
		{
			RefRecord ref = snapshot.getIndex().find(id);
			if (ref != null)
			    cursor = this.cursor.start(ref);
		}
		if (cursor == null)
			return null;
		return new WeakRefFilter(cursor, includeWeak);
	}

	/**
	 * The marker is added first so that it sits directly before the referrer. For example, a weak
	 * reference from 40 to object 7, with empty slots, sets first = 2 and second = 40.
	 */
	public void addReference(long id, long refId, boolean isWeak) throws IOException
	{
		if (isWeak)
		    addRef(WEAK_MARKER, refId);
		addRef(id, refId);
	}

	/**
	 * refId 0 is ignored. Inline slots fill in order and zero means empty, so a fourth referrer
	 * copies the three slots and the new id into a new store. The record itself is left unchanged
	 * but is no longer consulted.
	 */
	private void addRef(long id, long refId) throws IOException
	{
		if (refId == 0)
		    return;
		StoreBase objList = objects.get(refId);
		if (objList != null)
		{
			// Because the check is an equality test, the list moves to a spill store once, when it
			// holds exactly LIST_SPLIT_SIZE ids. If the spill store cannot be created, the
			// existing list keeps growing.
			if (objList.size() == LIST_SPLIT_SIZE)
			{
			    try
			    {
			        StoreBase newObjList = StoreFactory.createSpillStore(snapshot.getIdSize(), LIST_SPLIT_SIZE);
			        newObjList.addAll(objList);
			        objects.put(refId, newObjList);
			        objList = newObjList;
			    }
			    catch (FileNotFoundException e)
			    {
			    }
			}
			objList.add(id);
		}
		else
		{
		    RefRecord ref = snapshot.getIndex().find(refId);
		    if (ref != null)
		    {
                long r1 = ref.getFirst();
                if (r1 == 0)
                    ref.setFirst(id);
                else
                {
                	if (ref.getSecond() == 0)
                        ref.setSecond(id);
                    else if (ref.getThird() == 0)
                        ref.setThird(id);
                    else
                    {
                        StoreBase newObjList = StoreFactory.createStore(snapshot.getIdSize());
                        newObjList.add(r1);
                        newObjList.add(ref.getSecond());
                        newObjList.add(ref.getThird());
                        newObjList.add(id);
                        objects.put(refId, newObjList);
                	}
                }
		    }
		}
	}

	/**
	 * Prints a histogram of list-store sizes to standard output. Ids whose referrers are still
	 * inline are not counted.
	 */
	public void printStats()
	{
        int maxLength = 0;
        
        ObjectCursor cursor = objects.entries();
        while (cursor.hasNext())
        {
            cursor.next();
            if (((StoreBase) cursor.current()).size() > maxLength)
                maxLength = ((StoreBase) cursor.current()).size();
		}
		System.out.println("maxLength: " + maxLength + ", count: " + objects.size());
 		int[] lengths = new int[maxLength + 1];
 		ObjectCursor cursor2 = objects.entries();
		while (cursor2.hasNext())
		{
		    cursor2.next();
            lengths[((StoreBase) cursor2.current()).size()]++;
		}
		int total = 0;
		for (int i = 1; i < lengths.length; i++)
		{
		    int length = lengths[i];
            total += i * length;
            if (length > 0)
            	System.out.println(i + ": " + length);
		}
		// Integer division happens before the double conversion, so the value printed is the
		// average length times 100, truncated. For example, 1000 entries over 400 lists prints
		// 250.0.
		double average = (total * 100) / objects.size();
		System.out.println("average: " + average + ", total: " + total);
		total = 0;
		// Sums the entries held in lists shorter than 500, then counts the lists of length 500 or
		// more.
		for (int i = 1; i < Math.min(lengths.length, 500); i++)
		{
		    total += i * lengths[i];
		}
		System.out.println("entries below 500: " + total);

		total = 0;
		for (int i = 500; i < lengths.length; i++)
		{
		    total += lengths[i];
		}
		System.out.println("lists above 500: " + total);

		System.out.println("maxLength: " + maxLength + ", count: " + objects.size());
	}

	/**
	 * Only stores that implement Compactable are disposed.
	 */
	public void dispose()
	{
		ObjectCursor cursor = objects.entries();
        while (cursor.hasNext())
        {
            cursor.next();
            if (cursor.current() instanceof Compactable)
                ((Compactable) cursor.current()).dispose();
		}
	}
	
	/**
	 * Removes the ids that are in live from every referrer list. In inline records, a removed slot
	 * takes the values of the slots after it, and a slot directly after a WEAK_MARKER is not
	 * checked, so a weak referrer stays paired with its marker.
	 */
	public void pruneRefs(final LongSetView live) throws IOException
	{
	    snapshot.getIndex().forEachRecord(new RefRecordVisitor()
		{
		    public void visit(RefRecord rec)
			{
		        long r3 = rec.getThird();
			    long r2 = rec.getSecond();
			    long r1 = rec.getFirst();

			    if (r2 != WEAK_MARKER)
			    {
			        if (live.contains(r3))
			            rec.setThird(0);
			    }
			    if (r1 != WEAK_MARKER)
			    {
                    if (live.contains(r2))
                    {
                        rec.setSecond(r3);
                        rec.setThird(0);
                    }
			    }
                if (live.contains(r1))
                {
                    rec.setFirst(r2);
                    rec.setSecond(r3);
                    rec.setThird(0);
                }
			}
		});

		// weak records whether the previous id was the marker, so the id that follows a marker is
		// never removed.
		boolean weak = false;
		for (StoreBase storage : objects.values())
		{
		    LongIterator cursor = storage.iterator();
		    while (cursor.hasNext())
		    {
				long id = cursor.next();
				if (!weak && live.contains(id))
					cursor.remove();
				weak = id == WEAK_MARKER;
			}
		}
	}
	
	/**
	 * Only stores that implement Closeable are closed.
	 */
	public void close() throws IOException
	{
		for (StoreBase storage : objects.values())
		{
			if (storage instanceof Closeable)
				((Closeable) storage).close();
		}
	}

	/**
	 * Filters a referrer stream. A WEAK_MARKER consumes the id after it, which is passed through
	 * only when includeWeak is set, and zero values are skipped. For example, the stream 5, 2, 9,
	 * 7 yields 5, 7 without weak references and 5, 9, 7 with them.
	 */
	private static class WeakRefFilter implements LongIterator
	{
		private LongIterator inner;
		private boolean includeWeak;
		private long pending = 0;

		public WeakRefFilter(LongIterator inner, boolean includeWeak)
		{
			this.inner = inner;
			this.includeWeak = includeWeak;
		}

		public boolean hasNext()
		{
			advance();
			return pending != 0L;
		}

		/**
		 * Returns 0 once the stream is exhausted. The marker itself can come out only when a
		 * marker directly follows another one and includeWeak is set, and that case raises an
		 * AssertionError.
		 */
		public long next()
		{
			advance();
			long result = pending;
			pending = 0L;
			if (result == WEAK_MARKER)
				throw new AssertionError("weak ref marker found");
			return result;
		}

		/**
		 * pending holds one look-ahead value, so repeated hasNext calls consume nothing.
		 */
		private void advance()
		{
			while (pending == 0 && inner.hasNext())
			{
				long value = inner.next();
				if (value == WEAK_MARKER)
				{
					value = inner.next();
					if (includeWeak)
						pending = value;
				}
				else
					pending = value;
			}
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Iterates the three inline slots of a RefRecord in order and stops at the first zero slot,
	 * relying on addRef filling them in that order.
	 */
	public class RefFieldIterator implements LongIterator
	{
    	private RefRecord current;
	    private int step;

	    public RefFieldIterator start(RefRecord record)
	    {
	        step = 0;
	        current = record;
	        return this;
	    }

	    public boolean hasNext()
	    {
	        if (step == 0)
	            return current.getFirst() != 0;
	        if (step == 1)
	            return current.getSecond() != 0;
	        if (step == 2)
	            return current.getThird() != 0;
	        return false;
	    }

	    /**
	     * step counts the slots already returned; a fourth call throws IndexOutOfBoundsException.
	     */
	    public long next()
	    {
	        step++;
	        if (step == 1)
	        {
	            return current.getFirst();
	        }
	        else if (step == 2)
	        {
                return current.getSecond();
	        }
	        else if (step == 3)
            {
                return current.getThird();
            }
	        else throw new IndexOutOfBoundsException();
	    }

	    public void remove()
	    {
	        throw new UnsupportedOperationException();
	    }
	}
}
