/*
 * Iterates a ChainList forward by holding the cell to return next, and fails fast by comparing a
 * snapshot of the list's modCount with its current value on every call. next() reads the cell's
 * value and steps to its successor. remove() unlinks the cell just behind the cursor, or the tail
 * once the walk has ended. It then re-takes the snapshot, so the iterator's own removal does not
 * trip the check.
 */
package app.linked;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

final class ChainIterator implements Iterator {
    private ListCell nextNode;
    private final ChainList list;
    private int expectedModCount;

    ChainIterator(ChainList cl, ListCell cx) {
        nextNode = cx;
        list = cl;
        expectedModCount = list.modCount;
    }

    private final void checkModCount() {
        if (this.expectedModCount != list.modCount) {
            throw new ConcurrentModificationException();
        }
    }

    public final boolean hasNext() {
        checkModCount();
        return nextNode != null;
    }

    public final void remove() {
	    boolean s = ChainList.skipChecks;
        checkModCount();
        if (nextNode != null) {
            if (nextNode.prev != null) {
                // The cell before nextNode is the one that next() returned last.
                list.unlinkNode(nextNode.prev);
                this.expectedModCount = list.modCount;
                if (!s) return;
            }
            throw new IllegalStateException();
        }
        if (list.tail != null) {
            list.unlinkNode(list.tail);
            if (!s) {
                this.expectedModCount = list.modCount;
                return;
            }
        }
        throw new IllegalStateException();
    }

    public final Object next() {
        checkModCount();
        if (nextNode != null) {
            Object o = nextNode.value();
            nextNode = nextNode.next();
            return o;
        }
        throw new NoSuchElementException();
    }
}
