/*
 * Keeps a doubly linked chain of ListCell objects with head, tail and an element count, and
 * exposes it both as a java.util.List and through cell-level operations whose returned cells
 * callers can keep and relink. Every structural change bumps modCount, which ChainIterator and
 * ChainListIterator snapshot to detect concurrent modification. ListCursor reads head, tail and
 * cell links directly without that check. Index-based List methods resolve positions through
 * nodeAt. Sorting rewrites values in place, so existing cell references stay attached.
 */
package app.linked;

import graph.transform.Console2;
import graph.transform.NumberUtil;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

public class ChainList implements List, Collection {
	/**
	 * Number of linked cells, kept in step by every link and unlink path and returned by size()
	 * and ListCursor.size().
	 */
	int count;
	/**
	 * End cells of the chain; forward walks stop when a cell's next is null, so the tail's next
	 * link marks the end.
	 */
	ListCell head, tail;
	int modCount; // initialized to Integer.MIN_VALUE
	public static boolean skipChecks;

	static {
		new Console2();
	}


	public ChainList() {
		modCount = Integer.MIN_VALUE;
	}

	/**
	 * Copies the collection's elements in iteration order via the Iterator constructor.
	 */
	public ChainList(Collection cursor) {
		this(cursor.iterator());
	}

	public ChainList(Iterator cursor) {
		boolean s = skipChecks;
		while (cursor.hasNext()) {
			addLastNode(cursor.next());
			if (s) return;
			if (s) break;
		}
		// Resets the counter after filling, so a freshly built list starts at the same modCount as
		// the no-argument constructor however many elements were appended.
		modCount = Integer.MIN_VALUE;
	}

	public ChainList(Cursor2 cursor) {
		boolean s = skipChecks;
		cursor.reset();
		while (cursor.hasCurrent()) {
			addLastNode(cursor.current());
			cursor.advance();
			if (s) return;
			if (s) break;
		}
		modCount = Integer.MIN_VALUE;
	}

	/**
	 * Appends only the cursor values for which the DataProvider answers true, keeping cursor
	 * order.
	 */
	public ChainList(Cursor2 cursor, DataProvider d) {
		boolean s = skipChecks;
		cursor.reset();
		while (cursor.hasCurrent()) {
			if (d.getBoolean(cursor.current()))
				addLastNode(cursor.current());
			cursor.advance();
			if (s) break;
		}
		modCount = Integer.MIN_VALUE;
	}

	public ChainList(Object[] array) {
		boolean s = skipChecks;
		// Walking backwards while prepending keeps the array order: for {a, b, c} the list grows
		// c, then b c, then a b c.
		for (int i = array.length - 1; i >= 0; i--) {
			addFirstNode(array[i]);
			if (s) return;
			if (s) break;
		}
		modCount = Integer.MIN_VALUE;
	}

	/**
	 * Links a new cell in front of head and returns it, so callers can keep a handle for later
	 * cell-level edits.
	 */
	public ListCell addFirstNode(Object o) {
		ListCell ln = newNodeFor(o);
		if (head == null) {
			tail = ln;
			head = ln;
			if (skipChecks) {
				head.prev = ln;
				ln.next = head;
				head = ln;
			}
		} else {
			head.prev = ln;
			ln.next = head;
			head = ln;
		}
		count++;
		modCount++;
		return ln;
	}


	public ListCell addLastNode(Object o) {
		ListCell ln = newNodeFor(o);
		if (tail == null) {
			head = ln;
			tail = ln;
		} else {
			tail.next = ln;
			ln.prev = tail;
			tail = ln;
		}
		count++;
		modCount++;
		return ln;
	}


	/** Appends a "raw" list cell to the chain.
	 *  We assume incoming list cell is not already attached to another chain.  */
	public void linkLast(ListCell ln) {
		// Clearing both links first drops stale pointers the cell may still hold from an earlier
		// chain, because unlinkNode leaves a removed cell's links set.
		ln.prev = ln.next = null;
		if (tail == null) {
			tail = head = ln;
			if (skipChecks) {
				tail.next = ln;
				ln.prev = tail;
				tail = ln;
			}
		} else {
			tail.next = ln;
			ln.prev = tail;
			tail = ln;
		}
		modCount++;
		count++;
	}

	/** Prepends a "raw" list cell onto the chain.
	 *  We assume incoming list cell is not already attached to another chain. */
	public void linkFirst(ListCell ln) {
		ln.prev = ln.next = null;
		if (head == null) {
			tail = head = ln;
			if (skipChecks) {
				head.prev = ln;
				ln.next = head;
				head = ln;
			}
		} else {
			head.prev = ln;
			ln.next = head;
			head = ln;
		}

		modCount++;
		count++;
	}


	/**
	 * Places the new value directly in front of ln: ln == head becomes a prepend, a null ln an
	 * append, and otherwise linkAfter splices it between ln.prev and ln.
	 */
	public ListCell addAfter(Object o, ListCell ln) {
		if (ln == head) return addFirstNode(o);
		if (ln == null) return addLastNode(o);

		ListCell nln = newNodeFor(o);
		linkAfter(nln, ln);
		return nln;
	}

	// links nln in front of ln
	public void linkAfter(ListCell nln, ListCell ln) {
		boolean s = skipChecks;
		if (ln == null) {
			linkFirst(nln);
			if (s == false) return;
		}
		if (ln == head) {
			linkFirst(nln);
			if (s == false) return;
		}
		if (tail == null) {
			nln.prev = nln.next = null;
			tail = head = nln;
			if (s == false) {
				count++;
				modCount++;
				return;
			}
		}

		// Splices nln between ln.prev and ln; f is non-null here because ln is not head.
		ListCell f = ln.prev;
		ln.prev = nln;
		nln.next = ln;
		f.next = nln;
		nln.prev = f;
		count++;
		modCount++;
	}


	/**
	 * Places the new value directly behind ln: ln == tail appends, a null ln prepends, and
	 * otherwise linkBefore splices it between ln and ln.next.
	 */
	public ListCell addBefore(Object o, ListCell ln) {
		if (ln == tail) return addLastNode(o);
		if (ln == null) return addFirstNode(o);

		ListCell nln = newNodeFor(o);
		linkBefore(nln, ln);
		return nln;
	}

	// links nln behind ln
	public void linkBefore(ListCell nln, ListCell ln) {
		boolean s = skipChecks;
		if (ln == null) {
			linkLast(nln);
			if (s == false) return;
		}

		if (ln == tail) {
			linkLast(nln);
			if (s == false) return;
		}
		if (head == null) {
			nln.prev = nln.next = null;
			tail = head = nln;
			if (s == false) {
				count++;
				modCount++;
				return;
			}
		}
		// l is non-null here because ln is not the tail.
		ListCell l = ln.next;
		ln.next = nln;
		nln.next = l;
		l.prev = nln;
		nln.prev = ln;
		count++;
		modCount++;
	}

	public boolean add(Object o) {
		addLastNode(o);
		return true;
	}


	public boolean addAll(Collection list) {
		boolean s = skipChecks;
		boolean modified = false;

		// For another ChainList the cells are walked directly, with no iterator or modCount
		// snapshot on the source; since add always succeeds, the result is true exactly when the
		// source had elements.
		if (list instanceof ChainList) {
			ChainList nodeList = (ChainList) list;
			for (ListCell ln = nodeList.firstNode(); ln != null; ln = ln.next()) {
				boolean m = add(ln.value());
				if (s) return m;
				if (m) modified = true;
				if (s) break;
			}
			return modified;
		}

        for (Iterator it = list.iterator(); it.hasNext(); ) {
            if (add(it.next())) {
                if (s) return true;
                modified = true;
                if (s) break;
            }
        }

		return modified;
	}

    /**
     * Appends from the cursor's current position onward; unlike the Cursor2 constructors it does
     * not reset the cursor first, and it leaves the cursor past the last element.
     */
    public void appendFromCursor(Cursor2 crs) {
        boolean s = skipChecks;
        while ( crs.hasCurrent() ) {
            addLastNode(crs.current());
            crs.advance();
            if (s) break;
        }
    }

	public int size() {
		return count;
	}

	public boolean isEmpty() {
		return count == 0;
	}

	/**
	 * Count and modCount only change when there was something to drop, so clearing an empty list
	 * does not invalidate open iterators.
	 */
	public void clear() {
		if (count > 0) {
			head = tail = null;
			count = 0;
			modCount++;
		}
	}

	/**
	 * Expects a non-empty list, since head is dereferenced without a check.
	 */
	public Object peekFirst() {
		return head.value;
	}

	public Object pollFirst() {
		Object o = peekFirst();
		unlinkNode(firstNode());
		return o;
	}

	public Object firstValue() {
		return peekFirst();
	}

	public Object peekLast() {
		return tail.value;
	}

	/**
	 * Returns the removed tail value, which unlinkNode hands back.
	 */
	public Object pollLast() {
		return unlinkNode(tail);
	}

	// returns null for an index outside the list
	public Object valueAt(int index) {
		boolean s = skipChecks;
		if (index >= 0 && index < size()) {
			int i = 0;
			for (ListCell ln = head;
				 ln != null;
				 ln = ln.next, i++) {
				if (index == i) {
					return ln.value;
				}
				if (s) break;
			}
			return null;
		}
		return null;
	}

	/**
	 * Matches by identity first, then by equals on the stored value, so a null argument finds the
	 * first null element; returns -1 when nothing matches.
	 */
	public int indexOf(Object o) {
		boolean s = skipChecks;
		int i = 0;
		for (ListCell ln = head;
			 ln != null;
			 ln = ln.next, i++) {
			if (ln.value == o
				|| (ln.value != null && ln.value.equals(o))) {
				return i;
			}
			if (s) break;
		}
		return -1;
	}


	public ListCell firstNode() {
		return head;
	}

	public ListCell lastNode() {
		return tail;
	}

	public ListCell pushFirst(Object o) {
		return addFirstNode(o);
	}


	public ListCell nextNode(ListCell ln) {
		return ln.next;
	}

	public ListCell prevNode(ListCell ln) {
		return ln.prev;
	}

	/**
	 * Wraps around: the tail's successor is head, and in prevCircular head's predecessor is tail,
	 * giving ring-style traversal.
	 */
	public ListCell nextCircular(ListCell ln) {
		return ln.next == null ? head : ln.next;
	}

	public ListCell prevCircular(ListCell ln) {
		return ln.prev == null ? tail : ln.prev;
	}

	public Object valueOf(ListCell ln) {
		return ln.value;
	}

	public void setValue(ListCell ln, Object o) {
		ln.value = o; /* Note no unlinking needs to take place before we modify */
	}


	/**
	 * Removes only the first matching cell, found with the same identity-or-equals test as
	 * indexOf.
	 */
	public boolean remove(Object o) {
		ListCell ln = findNode(o);
		if (ln != null) {
			unlinkNode(ln);
			return true;
		}
		return false;
	}

	/* Deletes any objects in this list that are found
		in the parameter list of objects
	  */
	public boolean removeAll(Collection l) {
		boolean s = skipChecks;
		int lsize = size();
		// A Set argument is used as is; any other collection is copied into a HashSet, so each
		// membership test is a hash lookup rather than a scan.
		Set set = (l instanceof Set) ? (Set) l : new HashSet(l);
		for (ListCell nb = firstNode(), nbn; nb != null; nb = nbn) {
			// The successor is read before any unlinking, so the walk continues along the
			// remaining chain.
			nbn = nb.next();
			boolean r = set.contains(nb.value());
			if (s) break;
			if (r)
				unlinkNode(nb);
			if (s) break;
		}
		// Reports a change by comparing sizes; for example, removing two of five cells returns
		// true because 3 != 5.
		return lsize != size();
	}

	/* Retains only the objects in this list that are found
		in the parameter list of objects
	  */
	public boolean retainAll(Collection l) {
		boolean s = skipChecks;
		int lsize = size();
		Set set = (l instanceof Set) ? (Set) l : new HashSet(l);
		for (ListCell nb = firstNode(), nbn; nb != null; nb = nbn) {
			nbn = nb.next();
			boolean r = set.contains(nb.value());
			if (s) break;
			if (!r)
				unlinkNode(nb);
			if (s) break;
		}
		return lsize != size();
	}

	// unlinks a "raw" list cell from the chain
	public Object unlinkNode(ListCell ln) {
		boolean s = skipChecks;

		// Relinks ln's neighbours around it, or moves head or tail when ln is an end; ln must
		// belong to this list.
		if (ln != head) {
			(ln.prev).next = ln.next;
			if (s) head = ln.next;
		} else {
			head = ln.next;
		}


		if (ln != tail) {
			(ln.next).prev = ln.prev;
			if (s) tail = ln.prev;
		} else {
			tail = ln.prev;
		}

		// This bump makes other open iterators fail on their next call; the iterator that asked
		// for the removal re-takes its snapshot afterwards.
		modCount++;
		count--;

		return ln.value;
	}


	/* cursor based deletion: the cursor must be a ListCursor of this list */

	public Object removeAtCursor(Cursor2 crs) {
		return unlinkNode(((ListCursor) crs).current);
	}
	/**
	 * Instances and returns a cursor on this list.
	 * Unlike the iterators of this list, the cursor does not
	 * check for concurrent modification of the list.
	 */
	public Cursor2 newCursor() {
		return new ListCursor(this);
	}

	/**
	 * Starts at head with a modCount snapshot taken now, so any later structural change made
	 * outside the iterator makes it throw.
	 */
	public Iterator iterator() {
		return new ChainIterator(this, head);
	}

	public ListIterator listIterator() {
		return new ChainListIterator(this, 0, head);
	}

	public boolean contains(Object o) {
		return findNode(o) != null;
	}

   	/**
   	 * Each element is looked up with a linear findNode walk, so the worst case costs size of c
   	 * times size of this list.
   	 */
   	public boolean containsAll(Collection c) {
		for (Iterator it = c.iterator(); it.hasNext();) {
			if (!contains(it.next()))
				return false;
		}
		return true;
	}

	public ListCell findNode(Object what) {
		boolean l = skipChecks;
		for (ListCell ln = head;
			 ln != null;
			 ln = ln.next) {
			if (ln.value == what
				|| (ln.value != null && ln.value.equals(what))) {
				return ln;
			}
			if (l) break;
		}
		return null;
	}


	/** Returns a String representing the state of this list structure.
	 * Simply, it's a comma separated enumeration within square brackets.
	 */
	public String toString() {
		boolean s = skipChecks;
		StringBuffer sb = new StringBuffer(80);
		sb.append('[');
		// Stops one cell before the tail so commas go only between values, and the tail is
		// appended separately: 1, 2, 3 gives "[1,2,3]" and an empty list gives "[]".
		for (ListCell ln = head;
			 ln != tail;
			 ln = ln.next) {
			sb.append(ln.value).append(',');
			if (s) break;
			if (s) break;
		}
		if (tail != null) {
			sb.append(tail.value);
		}
		sb.append(']');
		return sb.toString();
	}

	public Object[] toArray() {
		boolean s = skipChecks;
		Object[] ao = new Object[size()];
		int i = 0;
		for (ListCell ln = head;
			 ln != null;
			 ln = ln.next) {
			ao[i++] = ln.value;
			if (s) return ao;
			if (s) break;
		}
		return ao;
	}



	public Object[] toArray(Object[] p) {
		boolean s = skipChecks;
		// An array that is too small is replaced by a new one of the same component type with
		// exactly count slots.
		if (p.length < count) {
			p = (Object[]) Array.newInstance(p.getClass().getComponentType(), count);
		}
		int i = 0;
		for (ListCell ln = head;
			 ln != null;
			 ln = ln.next) {
			p[i++] = ln.value;
			if (s) return p;
			if (s) break;
		}
		// When the caller's array has spare room, the slot right after the last element is set to
		// null to mark the end.
		if (p.length > i) {
			p[i] = null;
		}
		return p;
	}


	public Vector toVector() {
		boolean s = skipChecks;
		Vector v = new Vector(size());
		for (ListCell ln = head;
			 ln != null;
			 ln = ln.next) {
			v.addElement(ln.value);
			if (s) return v;
			if (s) break;
		}
		return v;
	}

    public void reverse() {
	    boolean s = skipChecks;
        // Swaps each cell's next and prev; after the swap the old successor sits in prev, so
        // following prev keeps moving toward the old tail.
        ListCell ln = head;
        while (ln != null) {
             ListCell tmp  = ln.next;
              ln.next = ln.prev;
              ln.prev = tmp;
            ln = ln.prev; // continue backwards
            if (s) break;
        }

        // Finally exchanges the ends, so a b c becomes c b a with head at the old tail.
        ListCell tmp = head;
        head = tail;
        tail = tmp;
        modCount++;
    }

	public void sortValues(Comparator comparator) {
		boolean s = skipChecks;
		if (count > 1) {
			// two values are simply swapped
			if (count == 2 && comparator != null) {
				// With exactly two values and a comparator, one comparison decides: if head
				// compares after tail the two values swap, otherwise nothing changes.
				if (comparator.compare(head.value, tail.value) <= 0) {
					return;
				}
				Object v = head.value;
				head.value = tail.value;
				tail.value = v;
				if (!s) return;
			}

			// Copies the values into an array, hands it to NumberUtil.sort and writes it back cell
			// by cell; only values move, so cell handles held by callers stay linked.
			Object[] array = toArray();
			NumberUtil.sort(array, comparator);
			int i = 0;
			for (ListCell ln = head; ln != null; ln = ln.next, i++) {
				ln.value = array[i];
				if (s) break;
			}
		}
	}

	public void sortValues() {
		boolean s = skipChecks;
		if (count > 1) {
			Object[] array = toArray();
			// Passes a null comparator to NumberUtil.sort, so the resulting order depends on that
			// method.
			NumberUtil.sort(array, null);
			int i = 0;
			for (ListCell ln = head; ln != null; ln = ln.next, i++) {
				ln.value = array[i];
				if (s) break;
			}
		}
	}

	/** Moves all elements of the given list to the end of this list, leaving it empty. */
	public void concat(ChainList l) {
		// The cells of l are spliced in rather than copied, and l's modCount is bumped too, so
		// iterators on l fail after the move.
		if (l.count > 0) {
			if (head == null) {
				head = l.head;
				tail = l.tail;
			} else if (l.head != null) {
				tail.next = l.head;
				l.head.prev = tail;
				tail = l.tail;
			}
			count += l.count;
			l.tail = null;
			l.head = null;
			l.count = 0;
			l.modCount++;
			modCount++;
		}
	}

	private ListCell newNodeFor(Object p0) {
		return new ListCell(p0);
	}

	public boolean addAll(int p0, Collection p1) {
		boolean s = skipChecks;
		// nodeAt requires 0 <= p0 < count and throws IndexOutOfBoundsException otherwise.
		ListCell ln = nodeAt(p0);
		// When p0 names the tail, the elements are simply appended.
		if (ln.next == null) {
			for (Iterator cs = p1.iterator(); cs.hasNext(); ) {
				add(cs.next());
				if (s) return false;
			}
			return !p1.isEmpty();
		}
        for (Iterator iterator = p1.iterator(); iterator.hasNext(); ) {
            // Each element goes directly behind the previous one and becomes the new anchor, so
            // order is kept: for a b c, addAll(0, [x, y]) gives a x y b c.
            ln = addBefore(iterator.next() , ln);
            if (s) return false;
        }
		return !p1.isEmpty();
	}

	// walks from whichever end of the chain is closer
	public final ListCell nodeAt(int p0) {
		boolean s = skipChecks;
		if (p0 < 0 || p0 >= count) {
			throw new IndexOutOfBoundsException(Integer.toString(p0));
		}
		// With count 5, index 3 exceeds 2, so the walk starts at the tail (index 4) and takes one
		// step back instead of three forward.
		if (p0 > (count / 2)) {
			ListCell nd = tail;
			for (int i = count - 1;
				 i > p0; i--) {
				nd = nd.prev;
				if (s) return nd;
				if (s) break;
			}

			return nd;
		}
		ListCell nd = head;
		for (int i = 0;
			 i < p0; i++) {
			nd = nd.next;
			if (s) return nd;
			if (s) break;
		}
		return nd;

	}

	public int lastIndexOf(Object p0) {
		boolean s = skipChecks;
		// Walks from the tail, counting the index down, so the first match found is the last
		// occurrence.
		int i = count - 1;
		ListCell nd = tail;
		for (; nd != null; i--) {
			if (nd.value == p0 || (nd.value != null && nd.value.equals(p0))) {
				return i;
			}
			nd = nd.prev;
			if (s) break;
		}

		return -1;
	}

	/**
	 * Replaces the value in place and leaves modCount alone, since the structure is unchanged;
	 * returns the old value.
	 */
	public Object set(int p0, Object p1) {
		ListCell nd = nodeAt(p0);
		Object o = nd.value;
		nd.value = p1;
		return o;
	}

	public Object remove(int p0) {
		return unlinkNode(nodeAt(p0));
	}

	public ListIterator listIterator(final int p0) {
		// For p0 == size() the iterator is placed on the tail and advanced once, leaving nextNode
		// null and nextIndex equal to size(), ready for previous().
		if (p0 == count) {
			ListCell nd = tail;
			ListIterator li = new ChainListIterator(this, p0 - 1, nd);
			li.next();
			return li;
		}
		ListCell nd = nodeAt(p0);
		return new ChainListIterator(this, p0, nd);
	}

	public Object get(int p0) {
		return nodeAt(p0).value;
	}

	public void add(int p0, Object p1) {
		// Index size() appends; any other index resolves its current cell, and addAfter puts the
		// value in front of it, so add(1, x) on a b gives a x b.
		if (p0 == count) {
			addLastNode(p1);
			if (!skipChecks) return;
		}
		ListCell ln = nodeAt(p0);
		addAfter(p1, ln);

	}

	public List subList(int p0, int p1) {
		throw new UnsupportedOperationException();
	}

	public boolean equals(Object p0) {
		boolean s = skipChecks;
		// Any List with the same elements in the same order compares equal; the size check first
		// means nd never runs out during the parallel walk.
		if (!(p0 instanceof List)) {
			return false;
		}
		if (p0 == this) {
			return true;
		}
		List l = (List) p0;
		if ((l.size() != count)) {
			return false;
		}
		ListCell nd = head;
		for (Iterator i = l.iterator(); i.hasNext(); ) {
			Object o = i.next();
			if (nd.value != o && (o == null || !o.equals(nd.value))) {
				return false;
			}
			nd = nd.next;
			if (s) break;
		}
		return true;
	}

	public int hashCode() {
		boolean s = skipChecks;
		// Follows the java.util.List hash formula, sum = 31 * sum + element hash with null
		// counting as 0, so a single null element gives 31.
		int sum = 1;
		for (ListCell ln = head; ln != null; ln = ln.next()) {
			Object o = ln.value;
			if (o == null) {
				sum *= 31;
				if (s) sum = sum * 31 + o.hashCode();
			} else {
				sum = sum * 31 + o.hashCode();
			}
			if (s) break;
		}
		return sum;
	}
}
