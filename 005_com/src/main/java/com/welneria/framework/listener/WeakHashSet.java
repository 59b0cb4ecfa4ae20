package com.welneria.framework.listener;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A set that holds its non-null elements through weak references, so collected elements disappear.
 * Nulls are only counted in nullCount and never stored. Entries sit in hash buckets and also in a
 * newest-to-oldest chain that the iterator walks. The table never grows, so loadFactor is stored
 * but not used.
 */
public class WeakHashSet<E> extends AbstractSet<E> implements Serializable, Cloneable {
	static final long serialVersionUID = 3062376055928236721L;

	private float loadFactor;
	private int size;
	private long modCount;
	private transient ReferenceQueue<E> queue;
	private long nullCount;
	private transient WeakEntry<E>[] table;
	private transient WeakEntry<E> newest;

	/**
	 * Constructs a new set. The set is initially empty, but will grow as
	 * elements are added to it.
	 */
	public WeakHashSet() {
		this(11, 0.75f);
	}

	/**
	 * Constructs a new set containing the elements in the specified
	 * collection.
	 *
	 * @param coll
	 *            the collection whose elements are to be placed into this set.
	 * @throws NullPointerException
	 *             if the given collection is null.
	 */
	public WeakHashSet(Collection<? extends E> coll) {
		this();
		this.addAll(coll);
	}

	/**
	 * Constructs a new set, with a specified initial size.
	 *
	 * @param initialSize
	 *            the initial size of the set.
	 * @throws IllegalArgumentException
	 *             if initialSize is not positive
	 */
	public WeakHashSet(int initialSize) {
		this(initialSize, 0.75f);
	}

	/**
	 * Constructs a new set, with a specified initial size and load factor.
	 *
	 * @param initialCapacity
	 *            the initial capacity of the set.
	 * @param loadFactor
	 *            the load factor
	 * @throws IllegalArgumentException
	 *             if loadFactor is non-positive or if initialCapacity is
	 *             non-positive.
	 */
	public WeakHashSet(int initialCapacity, float loadFactor) {
		if ((initialCapacity <= 0) || (loadFactor <= 0)) {
			throw new IllegalArgumentException();
		}
		size = 0;
		modCount = 0;
		this.loadFactor = loadFactor;
		nullCount = 0;
		queue = new ReferenceQueue<E>();
		table = WeakEntry.newArray(initialCapacity);
		newest = null;
	}

	/**
	 * Add <code>value</code> to the set if it is not already present, and
	 * return <code>true</code>.
	 */
	@Override
	public boolean add(E value) {
		// Every add of null counts again, so the set can hold several nulls.
		if (value == null) {
			++size;
			++nullCount;
			++modCount;
			return true;
		}

		WeakEntry<E> entry = findEntry(value);
		if (entry != null) {
			return false;
		}

		++modCount;
		++size;
		int index = indexFor(value);
		WeakEntry<E> prev = table[index];
		// The new entry goes to the head of its bucket and becomes the newest entry in the age
		// chain.
		table[index] = newest = new WeakEntry<E>(this, value, queue, prev, newest);

		return true;
	}

	/**
	 * Clear the set.
	 */
	@Override
	public void clear() {
		Arrays.setAll(table, (i) -> null);
		nullCount = 0;
		++modCount;
		size = 0;
		newest = null;
	}

	/**
	 * Clone the set. This makes a shallow copy of the set. The structure of
	 * the copy of the set is independent of the original (that is, items added
	 * to the clone with an add or clear will not affect the original) but the
	 * elements are the same objects. Note: Objects in the set are <em>not
	 * </em>cloned, so changes to objects in one are reflected in the other.
	 */
	@Override
	public Object clone() {
		WeakHashSet<E> result = new WeakHashSet<E>(1, loadFactor);
		result.size = size;
		result.nullCount = nullCount;
		result.table = WeakEntry.newArray(table.length);

		for (int i = 0; i < result.table.length; ++i) {
			// An entry whose referent is already gone is dropped together with the rest of its
			// bucket chain, yet size is copied unchanged.
			if (table[i] == null || table[i].get() == null) {
				result.table[i] = null;
			} else {
				result.table[i] = (table[i] == null) ? null : table[i].copyWithQueue(result.queue);
			}
			WeakEntry<E> p = result.table[i];
			while (p != null) {
				// Rebuilds the age chain of the copy bucket by bucket, so the iteration order can
				// differ from the original.
				p.linkOlder(result.newest);
				result.newest = p;
				p = p.bucketNext;
			}
		}
		return result;
	}

	/**
	 * Test if the object is contained in the set. This operation does
	 * expungeStaleEntries() on its called set.
	 * 
	 * @param value
	 *            the object to look for.
	 */
	@Override
	public boolean contains(Object value) {
		if (value == null) {
			return nullCount > 0;
		}
		WeakEntry<E> entry = findEntry(value);
		return (entry != null);
	}

	/**
	 * Test if the set is empty. This operation does expungeStaleEntries() on
	 * its called set.
	 */
	@Override
	public boolean isEmpty() {
		// Calling size will do an expungeStaleEntries() as necessary.
		return nullCount == 0 && this.size() == 0;
	}

	/**
	 * Constructs and returns an iterator of the elements in the set. The
	 * iterator <b>DOES</b> have <code>remove</code>.
	 * <p>
	 * This operation does expungeStaleEntries() on its called set lazily as the
	 * Iterator's next method is used.
	 */
	@Override
	public Iterator<E> iterator() {
		return new WeakIterator();
	}

	/**
	 * Remove the specified object from the set.
	 */
	@Override
	public boolean remove(Object value) {
		if (value == null) {
			if (nullCount > 0) {
				--nullCount;
				++modCount;
				--size;
			}
			// Returns true for null even when no null is present.
			return true;
		}

		WeakEntry<E> entry = findEntry(value);
		if (entry != null) {
			++modCount;
			--size;
			entry.unlink();
			return true;
		}

		return false;
	}

	/**
	 * Returns the number of distinct objects this set contains at this moment.
	 * This operation does expungeStaleEntries() on its called set.
	 */
	@Override
	public int size() {
		expungeStaleEntries();

		return size;
	}

	/**
	 * Copies the items from the set into the given array. If there is room
	 * left over, a null is placed at the end of the items.
	 */
	@Override
	public <T> T[] toArray(T[] array) {
		ArrayList<E> result = new ArrayList<E>(array.length);
		for (E t : this) {
			result.add(t);
		}
		return result.toArray(array);
	}

	/**
	 * Copies the items from the set into a newly created array.
	 */
	@Override
	public Object[] toArray() {
		ArrayList<E> result = new ArrayList<E>();
		for (E t : this) {
			result.add(t);
		}
		return result.toArray();
	}

	/**
	 * Constructs and returns the string representation of set.
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		Iterator<E> itr = this.iterator();
		result.append("[");
		while (itr.hasNext()) {
			result.append(String.valueOf(itr.next()));
			if (itr.hasNext()) {
				result.append(", ");
			}
		}
		result.append("]");
		return result.toString();
	}

	/*
	 * Unlinks the entries whose referents have been collected.
	 */
	private void expungeStaleEntries() {
		// Each collected entry is unlinked from both chains once, when its reference is polled
		// from the queue.
		for (Object x; (x = queue.poll()) != null;) {
			WeakEntry<E> entry = WeakEntry.class.cast(x);
			entry.unlink();
			--size;
		}
	}

	private long getModCount() {
		return modCount;
	}

	private int indexFor(Object obj) {
		// Clearing the sign bit keeps the index non-negative. For example a hash of -5 with 11
		// slots gives (0x7FFFFFFB) % 11.
		return (obj.hashCode() & 0x7FFFFFFF) % table.length;
	}

	/**
	 * Expunge stale entries from the set then return the Entry for
	 * <code>key</code> if it is in the set, <code>null</code> if not.
	 */
	private WeakEntry findEntry(Object key) {
		expungeStaleEntries();
		int index = indexFor(key);
		WeakEntry<E> entry = table[index];
		if (entry == null) {
			return null;
		}
		while (entry != null) {
			if (entry.equals(key)) {
				break;
			}
			entry = entry.bucketNext;
		}
		return entry;
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.defaultWriteObject();
		stream.writeObject(this.toArray());
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		Object[] set;
		set = (Object[]) stream.readObject();
		// The table is sized at 1.5 times the written size, with a minimum of 1 slot, so the
		// constructor rule of a positive capacity still holds.
		table = new WeakEntry[Math.max(1, (int) (size * 1.5))];
		queue = new ReferenceQueue<E>();
		// the elements are counted again as they are re-added
		size = 0;
		nullCount = 0;
		for (Object o : set) {
			this.add((E) o);
		}
	}

	private static class WeakEntry<E> extends WeakReference<E> {
		private WeakHashSet<E> owner;
		private WeakEntry<E> bucketPrevious;
		private WeakEntry<E> bucketNext;
		private final int hash;
		private WeakEntry<E> older;
		private WeakEntry<E> newer;

		WeakEntry(WeakHashSet<E> owner, E object, ReferenceQueue<E> queue, WeakEntry<E> head,
				WeakEntry<E> olderEntry) {
			super(object, queue);
			this.owner = owner;
			this.bucketNext = head;
			this.bucketPrevious = null;
			if (head != null) {
				head.bucketPrevious = this;
			}
			if (object != null) {
				// Stores the bucket index, not the raw hash, which unlink uses to find the bucket
				// head.
				this.hash = owner.indexFor(object);
			} else {
				this.hash = 0;
			}
			linkOlder(olderEntry);
		}

		@SuppressWarnings("unchecked")
		private static <E> WeakEntry<E>[] newArray(int size) {
			return (WeakEntry<E>[]) new WeakEntry[size];
		}

		void linkOlder(WeakEntry<E> olderEntry) {
			older = olderEntry;
			if (olderEntry != null) {
				olderEntry.newer = this;
			}
		}

		void unlink() {
			if (bucketPrevious != null) {
				bucketPrevious.bucketNext = bucketNext;
			}
			if (bucketNext != null) {
				bucketNext.bucketPrevious = bucketPrevious;
			}

			if (older != null) {
				older.newer = newer;
			}
			if (newer != null) {
				newer.older = older;
			} else {
				owner.newest = older;
			}

			// The head of a bucket has no previous link, so the slot itself must move to the next
			// entry.
			if (owner.table[hash] == this) {
				owner.table[hash] = bucketNext;
			}

			bucketPrevious = null;
			bucketNext = null;
			older = null;
			newer = null;
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			Object thisEntry = this.get();
			if (thisEntry == null) {
				return false;
			}
			return thisEntry.equals(obj);
		}

		public WeakEntry copyWithQueue(ReferenceQueue<E> queue) {
			// Copies the rest of the bucket chain recursively. The owner stays the original set,
			// so unlinking a copy updates the wrong set.
			return new WeakEntry(owner, get(), queue, (bucketNext != null) ? bucketNext.copyWithQueue(queue) : null,
					null);
		}
	}

	private class WeakIterator implements Iterator<E> {
		WeakEntry<E> lastReturned;
		WeakEntry<E> nextEntry;
		E nextValue;
		E nextKey;
		final long expectedModCount;
		long nullRemaining;

		/*
		 * Construct an iterator for the Set and set the position to the first
		 * element if any.
		 */
		private WeakIterator() {
			super();

			expectedModCount = getModCount();
			nullRemaining = WeakHashSet.this.nullCount;
			nextEntry = null;
			lastReturned = null;

			WeakEntry<E> entry = WeakHashSet.this.newest;
			if (entry == null) {
				return;
			}
			Object key = entry.get();
			// Skips entries already queued for collection.
			while (entry.isEnqueued()) {
				entry = entry.older;
				if (entry == null) {
					return;
				}
				key = entry.get();
			}
			nextValue = (E) key;
			nextEntry = entry;
		}

		/*
		 * Returns true if it is possible that there may be more elements to
		 * return.
		 */
		@Override
		public boolean hasNext() {
			checkForComodification();
			return nullRemaining > 0 || nextEntry != null;
		}

		/*
		 * Returns the next element in the set. The nulls counted in nullCount
		 * are returned first; then the entries are walked from newest to
		 * oldest using entry.older, skipping enqueued ones.
		 */
		@Override
		public E next() {
			checkForComodification();
			expungeStaleEntries();
			if (nullRemaining > 0) {
				// Nulls are returned first, before any entry.
				--nullRemaining;
				return null;
			}
			if (nextEntry == null) {
				throw new NoSuchElementException();
			}
			lastReturned = nextEntry;
			nextKey = nextValue;
			for (;;) {
				nextEntry = nextEntry.older;
				if (nextEntry != null) {
					nextValue = nextEntry.get();
					if (nextEntry.isEnqueued()) {
						continue;
					}
				}
				break;
			}
			return nextKey;
		}

		/* Remove the entry we just iterated over. */
		@Override
		public void remove() {
			checkForComodification();

			if (lastReturned == null) {
				throw new IllegalStateException();
			}

			lastReturned.unlink();
			// modCount is not increased, so this iterator stays valid after its own remove.
			--WeakHashSet.this.size;
		}

		void checkForComodification() {
			if (expectedModCount != getModCount()) {
				throw new ConcurrentModificationException();
			}
		}
	}
}
